/*
 * Wraps a FrozenRouteFingerprint as a Function3 whose invoke forwards the writer, string and
 * banner component unchanged to appendBannerComponent, the same target as the banner-text wrapper.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.instruction.BannerComponents
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintAppendBannerView1(
  private val receiver: FrozenRouteFingerprint
) : Function3<TaggedRecordWriter, String, BannerComponents, Unit> {
  override fun invoke(p1: TaggedRecordWriter, p2: String, p3: BannerComponents) {
    receiver.appendBannerComponent(
      p1,
      p2,
      p3
    )
  }
}
