package ai.garvevel.navigation.internal.ui;

/**
 * One speedometer reading: the value shown (in the route's unit), its rounded value, and whether
 * the reading still counts as moving (the speedometer keeps updating while it does).
 */
public final class SpeedReading {
    public final double displayValue;
    public final int speedValue;
    public final boolean active;

    public SpeedReading(double displayValue, int speedValue, boolean active) {
        this.displayValue = displayValue;
        this.speedValue = speedValue;
        this.active = active;
    }
}
