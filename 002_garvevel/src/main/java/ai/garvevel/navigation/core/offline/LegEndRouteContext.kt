/*
 * Locates the active leg's end along a fingerprinted route; construction throws
 * IllegalArgumentException on a bad fingerprint.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.internal.core.LatLon

data class LegEndRouteContext(
    val routeFingerprint: String,
    val activeLegIndex: Int,
    val baselineLegCount: Int,
    val passthroughLegIndices: List<Int>,
    val legEndAlongM: Double,
    val legEnd: LatLon
) {
  /**
   * matches needs the whole string to fit, so 63 or 65 characters fail.
   */
  init {
    // The fingerprint must be exactly 64 lowercase hex characters.
    require(Regex("[0-9a-f]{64}").matches(routeFingerprint))
  }
}
