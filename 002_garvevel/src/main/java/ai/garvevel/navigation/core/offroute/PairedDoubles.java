/*
 * Immutable two-double holder; equality is by reference, since equals is not overridden.
 */
package ai.garvevel.navigation.core.offroute;

public final class PairedDoubles {
    public final double first;
    public final double second;
    public PairedDoubles(double first, double second) {
        this.first = first;
        this.second = second;
    }

}
