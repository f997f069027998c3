/*
 * Wraps a FrozenRouteFingerprint as a Function3 whose invoke forwards the writer, string and route
 * leg unchanged to appendLeg.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintMake1(
  private val receiver: FrozenRouteFingerprint
) : Function3<TaggedRecordWriter, String, RouteLeg, Unit> {
  override fun invoke(p1: TaggedRecordWriter, p2: String, p3: RouteLeg) {
    receiver.appendLeg(
      p1,
      p2,
      p3
    )
  }
}
