/*
 * Wraps a FrozenRouteFingerprint as a Function3 whose invoke forwards the writer, string and step
 * intersection unchanged to appendIntersection.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.StepIntersection
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintAppendStep3(
  private val receiver: FrozenRouteFingerprint
) : Function3<TaggedRecordWriter, String, StepIntersection, Unit> {
  override fun invoke(p1: TaggedRecordWriter, p2: String, p3: StepIntersection) {
    receiver.appendIntersection(
      p1,
      p2,
      p3
    )
  }
}
