/*
 * Immutable holder of three doubles; the constructor arguments first, second and third map to the
 * x, y and z components in that order.
 */
package ai.garvevel.navigation.core.offroute;

public final class TripleDouble {
    public final double xComponent;
    public final double yComponent;
    public final double zComponent;
    public TripleDouble(double first, double second, double third) {
        xComponent = first;
        yComponent = second;
        zComponent = third;
    }

}
