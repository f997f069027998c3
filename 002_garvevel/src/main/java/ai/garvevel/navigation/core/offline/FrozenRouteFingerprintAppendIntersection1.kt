/*
 * Wraps a FrozenRouteFingerprint as a Function3 whose invoke forwards the writer, string and
 * intersection lanes unchanged to appendLane, one call per invocation.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.IntersectionLanes
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintAppendIntersection1(
  private val receiver: FrozenRouteFingerprint
) : Function3<TaggedRecordWriter, String, IntersectionLanes, Unit> {
  override fun invoke(p1: TaggedRecordWriter, p2: String, p3: IntersectionLanes) {
    receiver.appendLane(
      p1,
      p2,
      p3
    )
  }
}
