/*
 * An immutable value holding two alignment flags and two distance limits, with value-based equals
 * and hashCode and a readable toString.
 */
package ai.garvevel.navigation.internal.core;

public final class RouteAlignment {
    public final boolean unique;
    public final boolean monotonic;
    public final double maxLateralM;
    public final double maxBacktrackM;

    public RouteAlignment(boolean unique, boolean monotonic, double maxLateralM, double maxBacktrackM) {
        this.unique = unique;
        this.monotonic = monotonic;
        this.maxLateralM = maxLateralM;
        this.maxBacktrackM = maxBacktrackM;
    }

    @Override
    public String toString() {
        return "Alignment(unique=" + unique + ", monotonic=" + monotonic + ", maxLateralM=" + maxLateralM
                + ", maxBacktrackM=" + maxBacktrackM + ")";
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(unique) * 31;
        result = BooleanHashCombiner.combineBoolean(monotonic, result, 31);
        result = DoubleHashCombiner.combineDouble(maxLateralM, result, 31);
        // The last field is added without a further multiply, which ends the combining chain.
        result = Double.hashCode(maxBacktrackM) + result;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The reference check runs first, and the instanceof test also rejects null.
        if (this == obj) return true;
        if (!(obj instanceof RouteAlignment)) return false;
        RouteAlignment other = (RouteAlignment) obj;
        if (this.unique != other.unique) return false;
        if (this.monotonic != other.monotonic) return false;
        // Doubles are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0, unlike
        // with ==.
        if (Double.valueOf(this.maxLateralM).compareTo(Double.valueOf(other.maxLateralM)) != 0)
            return false;
        if (Double.valueOf(this.maxBacktrackM).compareTo(Double.valueOf(other.maxBacktrackM)) != 0)
            return false;
        return true;
    }
}
