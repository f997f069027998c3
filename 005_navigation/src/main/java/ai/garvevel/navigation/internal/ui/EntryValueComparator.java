/*
 * Orders map entries ascending by their Double values using Double.compare, which ranks NaN above
 * every other value.
 */
package ai.garvevel.navigation.internal.ui;

import java.util.Comparator;
import java.util.Map;

public final class EntryValueComparator implements Comparator<Map.Entry<?, Double>> {

    @Override
    public int compare(Map.Entry<?, Double> left, Map.Entry<?, Double> right) {
        return Double.compare(left.getValue(), right.getValue());
    }
}
