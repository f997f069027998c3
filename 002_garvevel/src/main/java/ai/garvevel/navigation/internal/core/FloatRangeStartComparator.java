/*
 * Orders floating-point ranges by their start values. Each start is cast to Double, and
 * compareValues ranks null before any value.
 */
package ai.garvevel.navigation.internal.core;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.ClosedFloatingPointRange;

public final class FloatRangeStartComparator implements Comparator {
  @Override
  public int compare(Object first, Object second) {
    return ComparisonsKt.compareValues(
        (Double) ((ClosedFloatingPointRange) first).getStart(),
        (Double) ((ClosedFloatingPointRange) second).getStart());
  }
}
