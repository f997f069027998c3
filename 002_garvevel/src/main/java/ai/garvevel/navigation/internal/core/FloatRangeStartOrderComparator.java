/*
 * Same ordering as FloatRangeStartComparator: ranges sorted by their Double start, with null
 * starts first. A start that is not a Double makes the cast fail.
 */
package ai.garvevel.navigation.internal.core;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.ClosedFloatingPointRange;

public final class FloatRangeStartOrderComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return ComparisonsKt.compareValues((Double) ((ClosedFloatingPointRange) first).getStart(),
                (Double) ((ClosedFloatingPointRange) second).getStart());
    }
}
