/*
 * Congestion levels of route segments, as the numbers in DirectionsRoute.congestion() give them,
 * with the name each one carries on the map ("low", "moderate", "heavy", "severe"). Numbers outside
 * 1..4, and null, are UNKNOWN.
 */
package ai.garvevel.kits.directions.models;

public enum TrafficSeverity {
    UNKNOWN(0, "unknown"),
    LOW(1, "low"),
    MODERATE(2, "moderate"),
    HEAVY(3, "heavy"),
    SEVERE(4, "severe");

    private final int value;
    private final String description;

    TrafficSeverity(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public static TrafficSeverity fromValue(Integer value) {
        if (value != null) {
            for (TrafficSeverity severity : values()) {
                if (severity.value == value) {
                    return severity;
                }
            }
        }
        return UNKNOWN;
    }

    public String getDescription() {
        return description;
    }
}
