/*
 * Wraps a FrozenRouteFingerprint as a Function3 whose invoke forwards the writer, string and leg
 * step unchanged to appendStep.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintAppendLeg1(
  private val receiver: FrozenRouteFingerprint
) : Function3<TaggedRecordWriter, String, LegStep, Unit> {
  override fun invoke(p1: TaggedRecordWriter, p2: String, p3: LegStep) {
    receiver.appendStep(
      p1,
      p2,
      p3
    )
  }
}
