// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.turf;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class TurfConstants {
    private TurfConstants() {
    }

    /** Unit names accepted by the measuring functions (see TurfConversion). */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({"meters", "metres", "kilometers", "kilometres", "miles", "feet", "yards", "inches",
            "centimeters", "centimetres", "millimeters", "millimetres", "nauticalmiles", "radians", "degrees"})
    public @interface TurfUnitCriteria {
    }
}
