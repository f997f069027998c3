/*
 * Orders OfflineRegionProgress values by regionId with Kotlin's compareValues, where a null id
 * sorts before any non-null id; other types fail the cast.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.navigation.core.offline.OfflineRegionProgress;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class OfflineRegionProgressComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((OfflineRegionProgress) first).regionId, ((OfflineRegionProgress) second).regionId);
    }
}
