/*
 * Wraps a FrozenRouteFingerprint so that its appendBannerComponent can be passed as a Function3,
 * forwarding the writer, string and banner component unchanged on each invoke.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.instruction.BannerComponents
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

internal class FrozenRouteFingerprintAppendBannerText1(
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
