/*
 * Wraps a FrozenRouteFingerprint as a Function3 whose invoke forwards the writer, string and voice
 * instructions unchanged to appendVoice, one call per invocation.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.instruction.VoiceInstructions
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintAppendManeuver1(
  private val receiver: FrozenRouteFingerprint
) : Function3<TaggedRecordWriter, String, VoiceInstructions, Unit> {
  override fun invoke(p1: TaggedRecordWriter, p2: String, p3: VoiceInstructions) {
    receiver.appendVoice(
      p1,
      p2,
      p3
    )
  }
}
