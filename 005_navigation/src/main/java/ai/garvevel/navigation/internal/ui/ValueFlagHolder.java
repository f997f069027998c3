/*
 * Holds a fixed distance together with a public flag that starts false.
 */
package ai.garvevel.navigation.internal.ui;

public final class ValueFlagHolder {
    public final double distance;
    public boolean active;

    public ValueFlagHolder(double distance) {
                super();
        this.distance = distance;
        this.active = false;
    }
}
