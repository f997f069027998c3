/*
 * Wraps one double in an immutable object with a public field.
 */
package ai.garvevel.navigation.core.offroute;

public final class DoubleValue {
    public final double value;
    public DoubleValue(double value) {
        this.value = value;
    }
}
