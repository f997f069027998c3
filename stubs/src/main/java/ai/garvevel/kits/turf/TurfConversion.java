// Stand-in for the map maker's geometry library (not available here), written from its callers.
package ai.garvevel.kits.turf;

public final class TurfConversion {
    /** Mean earth radius in metres. */
    static final double EARTH_RADIUS = 6371008.8;

    private TurfConversion() {
    }

    public static double convertLength(double distance, String originalUnit, String finalUnit) {
        return distance / radiusIn(originalUnit) * radiusIn(finalUnit);
    }

    /** The earth radius expressed in units, i.e. how many units one radian of arc spans. */
    static double radiusIn(String units) {
        switch (units) {
            case "meters":
            case "metres":
                return EARTH_RADIUS;
            case "kilometers":
            case "kilometres":
                return EARTH_RADIUS / 1000;
            case "centimeters":
            case "centimetres":
                return EARTH_RADIUS * 100;
            case "millimeters":
            case "millimetres":
                return EARTH_RADIUS * 1000;
            case "miles":
                return EARTH_RADIUS / 1609.344;
            case "nauticalmiles":
                return EARTH_RADIUS / 1852;
            case "yards":
                return EARTH_RADIUS / 0.9144;
            case "feet":
                return EARTH_RADIUS / 0.3048;
            case "inches":
                return EARTH_RADIUS / 0.0254;
            case "radians":
                return 1;
            case "degrees":
                return 180 / Math.PI;
            default:
                throw new TurfException(units + " is not a valid unit.");
        }
    }
}
