/*
 * Holds one mutable static timestamp, shared by all callers and starting at zero.
 */
package ai.garvevel.navigation.internal.ui;

public abstract class TimestampHolder {
    public static long lastTimestamp = 0;
}
