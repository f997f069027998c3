/*
 * Orders OfflineRegionProgress values by regionId through compareValues, which sorts null ids
 * first; non-matching types fail the cast.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.OfflineRegionProgress;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OfflineRegionProgressOrdering implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((OfflineRegionProgress) first).regionId, ((OfflineRegionProgress) second).regionId);
    }
}
