/*
 * Orders voice instructions by distanceAlongGeometry descending, farthest first, like the banner
 * comparator but rejecting null distances.
 */
package ai.garvevel.navigation.internal.core;

import ai.garvevel.kits.directions.models.instruction.VoiceInstructions;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class VoiceDistanceComparator implements Comparator<VoiceInstructions> {
  @Override
  public int compare(VoiceInstructions a, VoiceInstructions b) {
      // b is checked first, so when both distances are null the exception comes from b.
      Double bb = b.distanceAlongGeometry();
      if (bb == null) {
        throw new IllegalArgumentException("Required value was null.");
      }
      Double aa = a.distanceAlongGeometry();
      if (aa == null) {
        throw new IllegalArgumentException("Required value was null.");
      }
      return ComparisonsKt.compareValues(bb, aa);
  }
}
