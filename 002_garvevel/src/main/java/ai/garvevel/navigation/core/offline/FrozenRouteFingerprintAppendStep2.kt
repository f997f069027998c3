/*
 * Wraps a FrozenRouteFingerprint as a Function3 whose invoke forwards the writer, string and
 * banner instructions unchanged to appendBanner, one call per invocation.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.instruction.BannerInstructions
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintAppendStep2(
  private val receiver: FrozenRouteFingerprint
) : Function3<TaggedRecordWriter, String, BannerInstructions, Unit> {
  override fun invoke(p1: TaggedRecordWriter, p2: String, p3: BannerInstructions) {
    receiver.appendBanner(
      p1,
      p2,
      p3
    )
  }
}
