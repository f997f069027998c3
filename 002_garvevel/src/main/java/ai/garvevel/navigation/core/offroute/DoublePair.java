/*
 * Immutable pair of doubles in public final fields; equals and hashCode are not overridden.
 */
package ai.garvevel.navigation.core.offroute;

public final class DoublePair {
    public final double first;
    public final double second;
    public DoublePair(double first, double second) {
        this.first = first;
        this.second = second;
    }

}
