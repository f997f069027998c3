/*
 * Orders banner instructions by distanceAlongGeometry descending, farthest first; the arguments
 * are swapped, and compareValues sorts null distances last.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.instruction.BannerInstructions;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class BannerDistanceComparator implements Comparator<BannerInstructions> {
  @Override
  public int compare(BannerInstructions a, BannerInstructions b) {
    return ComparisonsKt.compareValues(b.distanceAlongGeometry(), a.distanceAlongGeometry());
  }
}
