// Stand-in for the map SDK's location engine provider (outside SDK, not available here): the
// best engine here is Android's own LocationManager on the GPS provider.
package ai.garvevel.maps.location.engine;

import android.content.Context;

public final class LocationEngineProvider {
    private LocationEngineProvider() {
    }

    public static LocationEngine getBestLocationEngine(Context context) {
        return new AndroidLocationEngine(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
