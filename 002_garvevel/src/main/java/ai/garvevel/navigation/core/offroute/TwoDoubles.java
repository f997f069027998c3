/*
 * Holds two doubles in public final fields set once by the constructor.
 */
package ai.garvevel.navigation.core.offroute;

public final class TwoDoubles {
    public final double first;
    public final double second;
    public TwoDoubles(double first, double second) {
        this.first = first;
        this.second = second;
    }

}
