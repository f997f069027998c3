/*
 * Splices a reroute prefix leg onto the remaining steps of the active base leg, and checks that
 * geometry endpoints meet within MAX_JOIN_GAP_M at every seam. mergeActiveLeg and
 * mergeWithExplicitTail check their seams and then hand off to mergeValidatedPrefixAndTail. That
 * method turns prefix arrive steps into silent continues when a tail follows, may drop a duplicate
 * maneuver near the guidance fingerprint, appends the tail, fills missing maneuver coordinates and
 * converts voice distances to meters. finalizeFallbackPrefix handles a prefix with no tail, and
 * legGeometryFromSteps and rollupRouteGeometry rebuild encoded polylines with the same seam check.
 * Every result leg gets its distance and duration recomputed as sums over its final steps.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.StepIntersection
import ai.garvevel.kits.directions.models.instruction.BannerInstructions
import ai.garvevel.kits.directions.models.instruction.BannerText
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions
import ai.garvevel.kits.directions.models.literals.Coordinate
import ai.garvevel.kits.directions.models.literals.Distance
import ai.garvevel.kits.directions.models.literals.Duration
import ai.garvevel.navigation.core.offline.guidance.LatLng

internal object PlatformActiveLegMerger {

  /**
   * Exclusive upper bound in meters on any seam gap, so 2.9 m passes and 3.0 m fails; it is also
   * the radius used to detect a duplicate maneuver at the fingerprint target.
   */
  const val MAX_JOIN_GAP_M: Double = 3.0
  /**
   * Distance in meters at or below which an arrive step counts as terminal-only.
   */
  private const val TERMINAL_ONLY_DISTANCE_EPSILON_M = 0.05

  /**
   * kD is the base step index where the kept tail begins, and kF appears only in error labels; any
   * failed precondition throws IllegalArgumentException before a leg is built.
   */
  fun mergeActiveLeg(
    prefixLeg: RouteLeg,
    baseActiveLeg: RouteLeg,
    kD: Int,
    kF: Int,
    activeLegIndex: Int,
    selectionMode: RerouteSelectionMode,
    preparedContext: PreparedRerouteContext,
    passthroughLegCount: Int
  ): RouteLeg {
    val baseSteps = baseActiveLeg.steps().orEmpty()
    // The range includes baseSteps.size, so 5 base steps allow kD from 0 to 5; kD = 5 only works
    // in a mode that attaches no tail.
    require(kD in 0..baseSteps.size) { "k_D out of active-leg step range" }
    val prefixSteps = prefixLeg.steps().orEmpty()
    require(prefixSteps.isNotEmpty()) { "bamboo prefix steps empty" }
    // Seams are checked before the tail is sliced, so a bad join fails with a label that names the
    // seam.
    validateJoin(prefixSteps, baseSteps, kD, kF, selectionMode, preparedContext)
    val tailSteps =
      if (selectionMode.attachesTail) {
        require(kD < baseSteps.size) { "regular reroute mode requires a non-empty complete tail" }
        // The tail keeps everything from kD to the end, including the base leg's own arrive; for
        // example, kD = 2 with 5 steps keeps steps 2, 3 and 4.
        baseSteps.subList(kD, baseSteps.size)
      } else {
        emptyList()
      }
    // The base leg's last step is passed along so that a merge without a tail can borrow its
    // arrival wording.
    return mergeValidatedPrefixAndTail(
      prefixLeg,
      prefixSteps,
      tailSteps,
      selectionMode,
      preparedContext,
      activeLegIndex,
      passthroughLegCount,
      baseTerminalStep = baseSteps.lastOrNull(),
    )
  }

  /**
   * Used when D lies inside a step and the caller supplies a synthetic suffix: the prefix must end
   * within the gap of expectedD, and the suffix must start within the gap of it, before merging
   * under MID_SEGMENT.
   */
  fun mergeWithExplicitTail(
    prefixLeg: RouteLeg,
    tailSteps: List<LegStep>,
    expectedD: LatLon,
    activeLegIndex: Int,
    preparedContext: PreparedRerouteContext,
    passthroughLegCount: Int,
    baseTerminalStep: LegStep?
  ): RouteLeg {
    val prefixSteps = prefixLeg.steps().orEmpty()
    require(prefixSteps.isNotEmpty()) { "bamboo prefix steps empty" }
    require(tailSteps.isNotEmpty()) { "in-step reroute tail empty" }
    requirePrefixEndpoint(
      prefixSteps,
      LatLng(expectedD.lat, expectedD.lon),
      label = "prefix_end/prepared_in_step_D",
    )
    requireGap(
      LatLng(expectedD.lat, expectedD.lon),
      requireFirstPoint(tailSteps.first(), "synthetic suffix"),
      "prepared_D/suffix_start",
    )
    return mergeValidatedPrefixAndTail(
      prefixLeg,
      prefixSteps,
      tailSteps,
      RerouteSelectionMode.MID_SEGMENT,
      preparedContext,
      activeLegIndex,
      passthroughLegCount,
      baseTerminalStep,
    )
  }

  /**
   * Finalizes a prefix that replaces the whole leg with no tail: its last geometry point must lie
   * within the gap of expectedLegEnd, and arrive steps are kept as they are.
   */
  fun finalizeFallbackPrefix(
    prefixLeg: RouteLeg,
    baseTerminalStep: LegStep?,
    expectedLegEnd: LatLon,
    activeLegIndex: Int,
    passthroughLegCount: Int
  ): RouteLeg {
    val prefixSteps = prefixLeg.steps().orEmpty()
    require(prefixSteps.isNotEmpty()) { "bamboo prefix steps empty" }
    requirePrefixEndpoint(
      prefixSteps,
      LatLng(expectedLegEnd.lat, expectedLegEnd.lon),
      label = "fallback prefix_end/prepared_leg_end",
    )
    val finalizedSteps =
      ensureManeuverCoordinates(
        prefixSteps.mapIndexed { index, step ->
          var s = step.toBuilder().build()
          // Only the final step of the prefix can take the base leg's arrival guidance, and only
          // when pass-through legs follow.
          if (index == prefixSteps.lastIndex && passthroughLegCount > 0) {
            s = copyIntermediateArrivalGuidance(s, baseTerminalStep, activeLegIndex)
          }
          s
        }
      ).map { normalizeVoiceUnits(it) }
    return prefixLeg.toBuilder()
      .steps(finalizedSteps)
      .rawDistance(Distance().apply { value = finalizedSteps.sumOf { it.distance() } })
      .rawDuration(Duration().apply { value = finalizedSteps.sumOf { it.duration() } })
      .build()
  }

  private fun mergeValidatedPrefixAndTail(
    prefixLeg: RouteLeg,
    prefixSteps: List<LegStep>,
    tailSteps: List<LegStep>,
    selectionMode: RerouteSelectionMode,
    preparedContext: PreparedRerouteContext,
    activeLegIndex: Int,
    passthroughLegCount: Int,
    baseTerminalStep: LegStep?
  ): RouteLeg {
    // Index of the last step that is not a zero-length arrive, or -1 if every step is one; for
    // [depart, turn, arrive 0 m], prefixEnd is 1 and firstTerminalOnlyIndex is 2.
    val prefixEnd =
      prefixSteps.indexOfLast { step ->
        !isTerminalOnlyFakeArrive(step)
      }
    val firstTerminalOnlyIndex = prefixEnd + 1
    val merged = mutableListOf<LegStep>()
    prefixSteps.forEachIndexed { index, step ->
      var s = step.toBuilder().build()
      // With a tail, trailing zero-length arrives become continues; the else branch also demotes a
      // last step that is a real arrive, so no arrival remains before the tail.
      if (selectionMode.attachesTail && index >= firstTerminalOnlyIndex) {
        s = stripFakeArrive(s)
      } else if (index == prefixSteps.lastIndex) {
        if (selectionMode.attachesTail) {
          s = stripFakeArrive(s)
        } else if (passthroughLegCount > 0) {
          // Without a tail the last step stays an arrive, but when pass-through legs follow it
          // takes the base leg's terminal wording.
          s = copyIntermediateArrivalGuidance(s, baseTerminalStep, activeLegIndex)
        }
      }
      if (selectionMode.attachesTail) {
        // Runs on every prefix step in tail mode, after any arrive stripping for that step.
        s = stripRecoverableDuplicateIfNeeded(s, preparedContext)
      }
      merged.add(s)
    }
    val mutableMerged = merged.toMutableList()
    if (selectionMode.attachesTail) {
      tailSteps.forEach { mutableMerged.add(it.toBuilder().build()) }
    }
    // Coordinates are filled before voice units are normalized, and ensureManeuverCoordinates
    // throws if a step has no usable point.
    val finalized = ensureManeuverCoordinates(mutableMerged).map { normalizeVoiceUnits(it) }
    return prefixLeg.toBuilder()
      .steps(finalized)
      .rawDistance(Distance().apply { value = finalized.sumOf { it.distance() } })
      .rawDuration(Duration().apply { value = finalized.sumOf { it.duration() } })
      .build()
  }

  // An arrive step whose reported distance or geometry length is (near) zero.
  internal fun isTerminalOnlyFakeArrive(step: LegStep): Boolean {
    if (step.maneuver().type().equals("arrive", ignoreCase = true).not()) {
      return false
    }
    val distance = step.distance()
    val geometryDistance = stepGeometryLengthM(step)
    // Either test is enough, so a step whose reported distance is NaN can still qualify when its
    // decoded geometry is under the epsilon; geometry yields null when no plausible point decodes.
    return (distance.isFinite() && distance >= 0.0 && distance <= TERMINAL_ONLY_DISTANCE_EPSILON_M) ||
      (geometryDistance != null && geometryDistance <= TERMINAL_ONLY_DISTANCE_EPSILON_M)
  }

  /**
   * Non-arrive steps come back unchanged; an arrive becomes a muted-free continue with no
   * modifier, text, voice, banner, exits, destinations or rotary data.
   */
  private fun stripFakeArrive(step: LegStep): LegStep {
    val maneuver = step.maneuver()
    if (maneuver.type().equals("arrive", ignoreCase = true).not()) return step
    val cleanManeuver =
      maneuver
        .toBuilder()
        .type("continue")
        .modifier(null)
        .instruction(null)
        .displayInstruction(null)
        .voiceInstructions(emptyList<VoiceInstructions>())
        .exit(null)
        .muted(null)
        .build()
    return step
      .toBuilder()
      .maneuver(cleanManeuver)
      .voiceInstructions(emptyList())
      .bannerInstructions(emptyList())
      .exits(null)
      .destinations(null)
      .rotaryName(null)
      .rotaryPronunciation(null)
      .build()
  }

  /**
   * Rewrites a step into the same bare continue used by stripFakeArrive, but only under risk R1,
   * for a non-arrive step, when a fingerprint exists, and when the maneuver location is plausible
   * and lies within MAX_JOIN_GAP_M of the fingerprint target; in every other case the step is
   * returned unchanged.
   */
  private fun stripRecoverableDuplicateIfNeeded(
    step: LegStep,
    preparedContext: PreparedRerouteContext
  ): LegStep {
    if (preparedContext.maneuverRisk != ManeuverRisk.R1) return step
    if (step.maneuver().type().equals("arrive", ignoreCase = true)) return step
    val guidance = preparedContext.guidanceEnvelope
    val fingerprint = guidance?.fingerprint
    if (guidance == null || fingerprint == null) return step
    val location = step.maneuver().location()
    if (LatLngValidation.isPlausible(location.latitude(), location.longitude()).not()) {
      return step
    }
    val distanceM =
      ShapeAlongProjection.distanceM(
        LatLng(location.latitude(), location.longitude()),
        LatLng(fingerprint.target.lat, fingerprint.target.lon),
      )
    // For example, a maneuver 1.2 m from the target is stripped, while one 3.0 m away is kept.
    if (distanceM >= MAX_JOIN_GAP_M) return step
    val cleanManeuver =
      step
        .maneuver()
        .toBuilder()
        .type("continue")
        .modifier(null)
        .instruction(null)
        .displayInstruction(null)
        .voiceInstructions(emptyList<VoiceInstructions>())
        .exit(null)
        .muted(null)
        .build()
    return step
      .toBuilder()
      .maneuver(cleanManeuver)
      .voiceInstructions(emptyList())
      .bannerInstructions(emptyList())
      .exits(null)
      .destinations(null)
      .rotaryName(null)
      .rotaryPronunciation(null)
      .build()
  }

  /**
   * Sums the distances between consecutive decoded plausible points: a single point gives 0.0, no
   * points give null, and a non-finite sum gives null.
   */
  private fun stepGeometryLengthM(step: LegStep): Double? {
    val points = Polyline6Codec.decodePlausiblePoints(step.geometry()?.trim().orEmpty())
    if (points.isEmpty()) return null
    var total = 0.0
    for (index in 1 until points.size) {
      total += ShapeAlongProjection.distanceM(points[index - 1], points[index])
    }
    return total.takeIf { it.isFinite() }
  }

  /**
   * Acts only when both the prefix terminal and the base terminal are arrives. It keeps the prefix
   * maneuver's location and geometry and takes the base modifier, exit, muted flag and rebased
   * texts; a null base returns the prefix step unchanged.
   */
  private fun copyIntermediateArrivalGuidance(
    prefixTerminal: LegStep,
    baseTerminal: LegStep?,
    activeLegIndex: Int
  ): LegStep {
    val base = baseTerminal ?: return prefixTerminal
    val prefixManeuver = prefixTerminal.maneuver()
    val baseManeuver = base.maneuver()
    if (
      prefixManeuver.type().equals("arrive", ignoreCase = true) &&
      baseManeuver.type().equals("arrive", ignoreCase = true)
    ) {
      // Maneuver-level voice instructions stay null when the base has none, while the step-level
      // lists below default to empty.
      val maneuver =
        prefixManeuver
          .toBuilder()
          .modifier(baseManeuver.modifier())
          .instruction(rebaseArrivalOrdinal(baseManeuver.instruction(), activeLegIndex))
          .displayInstruction(rebaseArrivalOrdinal(baseManeuver.displayInstruction(), activeLegIndex))
          .voiceInstructions(
            baseManeuver.voiceInstructions()?.map { rebaseVoice(it, activeLegIndex) }
          )
          .exit(baseManeuver.exit())
          .muted(baseManeuver.muted())
          .build()
      return prefixTerminal
        .toBuilder()
        .maneuver(maneuver)
        .voiceInstructions(base.voiceInstructions().orEmpty().map { rebaseVoice(it, activeLegIndex) })
        .bannerInstructions(
          base.bannerInstructions().orEmpty().map { rebaseBanner(it, activeLegIndex) }
        )
        .build()
    }
    return prefixTerminal
  }

  private fun rebaseVoice(voice: VoiceInstructions, activeLegIndex: Int): VoiceInstructions {
    return voice
      .toBuilder()
      .announcement(rebaseArrivalOrdinal(voice.announcement(), activeLegIndex))
      .ssmlAnnouncement(rebaseArrivalOrdinal(voice.ssmlAnnouncement(), activeLegIndex))
      .build()
  }

  /**
   * Primary text is always rebased; null secondary and sub texts stay null.
   */
  private fun rebaseBanner(banner: BannerInstructions, activeLegIndex: Int): BannerInstructions {
    return banner
      .toBuilder()
      .primary(rebaseBannerText(banner.primary(), activeLegIndex))
      .secondary(banner.secondary()?.let { rebaseBannerText(it, activeLegIndex) })
      .sub(banner.sub()?.let { rebaseBannerText(it, activeLegIndex) })
      .build()
  }

  /**
   * The text field falls back to an empty string, so it is never null after rebasing.
   */
  private fun rebaseBannerText(text: BannerText, activeLegIndex: Int): BannerText {
    return text
      .toBuilder()
      .text(rebaseArrivalOrdinal(text.text(), activeLegIndex).orEmpty())
      .instruction(rebaseArrivalOrdinal(text.instruction(), activeLegIndex))
      .build()
  }

  // Replaces the active leg's arrival ordinal (activeLegIndex + 1, e.g. "3rd") with "1st".
  private fun rebaseArrivalOrdinal(value: String?, activeLegIndex: Int): String? {
    // Index 0 already means the first arrival, so nothing changes for it.
    if (value == null || activeLegIndex <= 0) return value
    val ordinal = activeLegIndex + 1
    val suffix =
      when {
        // Ordinals ending in 11, 12 or 13 take "th"; for example, index 10 gives "11th" and index
        // 21 gives "22nd".
        ordinal % 100 in 11..13 -> "th"
        ordinal % 10 == 1 -> "st"
        ordinal % 10 == 2 -> "nd"
        ordinal % 10 == 3 -> "rd"
        else -> "th"
      }
    // The word boundaries keep ordinal 3 from matching inside "23rd", because the 2 before it is a
    // word character.
    return Regex("\\b${ordinal}${suffix}\\b").replace(value, "1st")
  }

  /**
   * Normalizes both the step-level and the maneuver-level voice lists, and leaves null lists
   * untouched.
   */
  private fun normalizeVoiceUnits(step: LegStep): LegStep {
    var builder = step.toBuilder()
    step.voiceInstructions()?.let { voices ->
      builder = builder.voiceInstructions(voices.map(::normalizeVoice))
    }
    val maneuver = step.maneuver()
    maneuver.voiceInstructions()?.let { voices ->
      builder =
        builder.maneuver(
          maneuver.toBuilder().voiceInstructions(voices.map(::normalizeVoice)).build()
        )
    }
    return builder.build()
  }

  /**
   * Converts the trigger distance from its stated unit to meters and then labels it "meters", so
   * every voice entry in a merged leg uses one unit.
   */
  private fun normalizeVoice(voice: VoiceInstructions): VoiceInstructions {
    return voice
      .toBuilder()
      .distanceAlongGeometry(
        RerouteVoiceDistance.toMeters(voice.distanceAlongGeometry(), voice.unit())
      )
      .unit("meters")
      .build()
  }

  /**
   * A plausible maneuver location is kept; otherwise coordinateFromStep supplies one, and if that
   * finds nothing the method throws with the step index.
   */
  private fun ensureManeuverCoordinates(steps: List<LegStep>): List<LegStep> {
    return steps.mapIndexed { index, step ->
      val maneuver = step.maneuver()
      val location = maneuver.location()
      if (
        LatLngValidation.isPlausible(location.latitude(), location.longitude())
      ) {
        return@mapIndexed step
      }
      val coordinate =
        coordinateFromStep(step)
          ?: throw IllegalArgumentException("step $index maneuver coordinate unavailable")
      step
        .toBuilder()
        .maneuver(maneuver.toBuilder().coordinate(coordinate).build())
        .build()
    }
  }

  private fun coordinateFromStep(step: LegStep): Coordinate? {
    // The first plausible geometry point is preferred, and the first intersection's location is
    // tried only when none decodes.
    Polyline6Codec.decodePlausiblePoints(step.geometry()?.trim().orEmpty()).firstOrNull()?.let { return Coordinate.builder().latitude(it.lat).longitude(it.lng).build() }
    val intersection: StepIntersection? = step.intersections()?.firstOrNull()
    val point = intersection?.location()
    if (point != null && LatLngValidation.isPlausible(point.latitude(), point.longitude())) {
      return Coordinate.builder().latitude(point.latitude()).longitude(point.longitude()).build()
    }
    return null
  }

  fun legGeometryFromSteps(steps: List<LegStep>): String = mergeStepGeometries(steps)

  /**
   * Each leg must decode to at least two plausible points, and consecutive legs are joined through
   * the same seam check used for steps.
   */
  fun rollupRouteGeometry(legGeometries: List<String>): String {
    require(legGeometries.isNotEmpty()) { "merged route has no leg geometry" }
    val merged = mutableListOf<LatLng>()
    legGeometries.forEachIndexed { index, geometry ->
      val points = Polyline6Codec.decodePlausiblePoints(geometry)
      require(points.size >= 2) { "merged route leg $index geometry invalid" }
      appendWithSeamGate(merged, points, "route leg $index")
    }
    require(merged.size >= 2) { "merged route geometry empty" }
    return Polyline6Codec.encode(merged)
  }

  private fun mergeStepGeometries(steps: List<LegStep>): String {
    require(steps.isNotEmpty()) { "merged leg steps empty" }
    val merged = mutableListOf<LatLng>()
    steps.forEachIndexed { index, step ->
      val points = Polyline6Codec.decodePlausiblePoints(step.geometry()?.trim().orEmpty())
      // Only a final arrive step may have fewer than two points, and it is skipped; any other step
      // like that aborts the merge.
      val allowMissingTerminal =
        index == steps.lastIndex && step.maneuver().type().equals("arrive", ignoreCase = true)
      if (points.size < 2) {
        require(allowMissingTerminal) { "merged leg step $index geometry missing or invalid" }
        return@forEachIndexed
      }
      appendWithSeamGate(merged, points, "merged leg step $index")
    }
    require(merged.size >= 2) { "merged leg geometry empty" }
    return Polyline6Codec.encode(merged)
  }

  /**
   * With a tail, the prefix must end at the prepared D and base step kD must start there; without
   * one, the prefix must end at the prepared leg end.
   */
  private fun validateJoin(
    prefixSteps: List<LegStep>,
    baseSteps: List<LegStep>,
    kD: Int,
    kF: Int,
    selectionMode: RerouteSelectionMode,
    preparedContext: PreparedRerouteContext
  ) {
    val prefixEnd: LatLng
    if (selectionMode.attachesTail) {
      prefixEnd = LatLng(preparedContext.dCoordinate.lat, preparedContext.dCoordinate.lon)
      requirePrefixEndpoint(prefixSteps, prefixEnd, label = "prefix_end/prepared_D(k_F=$kF,k_D=$kD)")
      require(kD < baseSteps.size) { "regular reroute mode has no tail at k_D" }
      requireGap(prefixEnd, requireFirstPoint(baseSteps[kD], "base[$kD]"), "prepared_D/base[$kD]_start")
    } else {
      prefixEnd =
        preparedContext.routeContext.legEnd.let { LatLng(it.lat, it.lon) }
      requirePrefixEndpoint(prefixSteps, prefixEnd, label = "prefix_end/prepared_D(k_F=$kF,k_D=$kD)")
    }
  }

  private fun requirePrefixEndpoint(prefixSteps: List<LegStep>, expectedEnd: LatLng, label: String) {
    val prefixEnd = requireLastPoint(prefixSteps, "bamboo prefix")
    requireGap(prefixEnd, expectedEnd, label)
  }

  private fun requireFirstPoint(step: LegStep, label: String): LatLng =
    Polyline6Codec.decodePlausiblePoints(step.geometry()?.trim().orEmpty()).firstOrNull()
      ?: throw IllegalArgumentException("$label geometry missing at seam")

  /**
   * Walks backward so that trailing steps with no decodable geometry, such as point-only arrives,
   * are passed over.
   */
  private fun requireLastPoint(steps: List<LegStep>, label: String): LatLng {
    for (index in steps.indices.reversed()) {
      val point = Polyline6Codec.decodePlausiblePoints(steps[index].geometry()?.trim().orEmpty()).lastOrNull()
      if (point != null) return point
    }
    throw IllegalArgumentException("$label geometry missing at seam")
  }

  private fun requireGap(start: LatLng, end: LatLng, label: String) {
    val gap = ShapeAlongProjection.distanceM(start, end)
    require(gap < MAX_JOIN_GAP_M) { "geometry seam gap ${gap}m exceeds ${MAX_JOIN_GAP_M}m at $label" }
  }

  /**
   * Appends the first list whole. For later lists it checks the gap and drops their first point;
   * for example, if merged ends at A and next is [A', B, C] with A' 1 m from A, only B and C are
   * added.
   */
  private fun appendWithSeamGate(
    merged: MutableList<LatLng>,
    next: List<LatLng>,
    label: String
  ) {
    if (merged.isEmpty()) {
      merged.addAll(next)
      return
    }
    requireGap(merged.last(), next.first(), label)
    merged.addAll(next.drop(1))
  }
}
