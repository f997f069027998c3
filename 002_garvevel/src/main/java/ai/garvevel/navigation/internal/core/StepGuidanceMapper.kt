/*
 * Rewrites the voice and banner triggers of a frozen target Step for use on a final Step. It
 * either converts them back to remaining distance on the target geometry or projects them onto the
 * native Step geometry. Both entry points decode both Steps and measure cumulative distances with
 * the given GeometryMetric. Each first runs validateNativeFinalStepTriggers on the native Step,
 * which throws unless any native triggers are finite and provably aim at the temporary
 * destination. remapStepGuidanceTriggers then turns each target trigger into a position from the
 * Step start, passes it to a caller-supplied distance function and collapses triggers lying within
 * 3 m of each other. Failures surface as IllegalArgumentException from require.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.instruction.BannerInstructions
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions
import ai.garvevel.navigation.core.offline.GeometryMetric
import ai.garvevel.navigation.core.offline.GuidanceField
import kotlin.math.absoluteValue

internal object StepGuidanceMapper {

    /**
     * Builds guidance from the target Step alone and drops triggers whose start-relative position
     * plus 0.05 m is still below finalApproachM; e.g. with finalApproachM 30, a position of 29.9
     * is dropped and 29.96 is kept.
     */
    fun buildMappedFinalStepGuidance(
        nativeStep: LegStep,
        frozenTargetStep: LegStep,
        mapping: StepSourceMapping,
        finalApproachM: Double,
        nativeTerminalStepIndex: Int,
        provenTemporaryTerminal: ProvenTemporaryTerminal?,
        metric: GeometryMetric,
    ): VoiceAndBannerResult {
        val nativeGeometry = decodeStepGeometry(nativeStep)
        val nativeDistances = GeodesicShapeUtils.cumulativeDistances(nativeGeometry, metric)
        val nativeTotal = nativeDistances.last()
        // Native validation runs here too, so a native Step with bad or unproven triggers aborts
        // this call even though the result is built from the frozen target Step.
        validateNativeFinalStepTriggers(
            nativeStep = nativeStep,
            nativeTerminalStepIndex = nativeTerminalStepIndex,
            provenTemporaryTerminal = provenTemporaryTerminal,
        )

        val targetGeometry = decodeStepGeometry(frozenTargetStep)
        val targetDistances = GeodesicShapeUtils.cumulativeDistances(targetGeometry, metric)
        val targetTotal = targetDistances.last()
        // The absoluteValue <= MAX_VALUE test is false for NaN and both infinities, so this
        // rejects a non-finite source range; the same idiom is the finiteness check throughout.
        require(mapping.sourceGeometryFromM.absoluteValue <= Double.MAX_VALUE && mapping.sourceGeometryToM.absoluteValue <= Double.MAX_VALUE)
        // Example: targetTotal 120 m and a position of 60 m give 120 - 60 = 60 m remaining.
        return remapStepGuidanceTriggers(
            targetStep = frozenTargetStep,
            sourceTotal = targetTotal,
            toleranceStartM = finalApproachM,
            toleranceEndM = finalApproachM,
        ) { targetTrigger -> targetTotal - targetTrigger }
    }

    /**
     * Builds guidance positioned on the native Step by locating each target trigger on the target
     * geometry and projecting it onto the native geometry; zero tolerances mean no trigger is
     * dropped for lying near the Step start.
     */
    fun buildNativeFinalStepGuidance(
        nativeStep: LegStep,
        frozenTargetStep: LegStep,
        nativeTerminalStepIndex: Int,
        provenTemporaryTerminal: ProvenTemporaryTerminal?,
        metric: GeometryMetric,
    ): VoiceAndBannerResult {
        val nativeGeometry = decodeStepGeometry(nativeStep)
        val nativeDistances = GeodesicShapeUtils.cumulativeDistances(nativeGeometry, metric)
        val nativeTotal = nativeDistances.last()
        validateNativeFinalStepTriggers(
            nativeStep = nativeStep,
            nativeTerminalStepIndex = nativeTerminalStepIndex,
            provenTemporaryTerminal = provenTemporaryTerminal,
        )

        val targetGeometry = decodeStepGeometry(frozenTargetStep)
        val targetDistances = GeodesicShapeUtils.cumulativeDistances(targetGeometry, metric)
        val targetTotal = targetDistances.last()
        // The projection lambda throws when a trigger cannot be mapped, which aborts the whole
        // remap instead of dropping that one trigger.
        return remapStepGuidanceTriggers(
            targetStep = frozenTargetStep,
            sourceTotal = targetTotal,
            toleranceStartM = 0.0,
            toleranceEndM = 0.0,
        ) { targetTrigger ->
            computeCompleteBoundaryDistance(
                sourceGeometry = targetGeometry,
                sourceDistances = targetDistances,
                outputGeometry = nativeGeometry,
                outputDistances = nativeDistances,
                geometryMetric = metric,
                sourceTriggerM = targetTrigger,
            )
        }
    }

    /**
     * A null geometry is passed as an empty string, and fewer than two decoded coordinates fails,
     * since callers take the last cumulative distance as the Step length.
     */
    fun decodeStepGeometry(step: LegStep): List<LatLon> {
        val coords = PolylineCodec.decode(step.geometry().orEmpty())
        require(coords.size >= 2) { "guidance source Step geometry is invalid" }
        return coords
    }

    /**
     * Rejects native final-Step triggers that are invalid or whose target cannot be proven
     * to be the temporary destination.
     */
    fun validateNativeFinalStepTriggers(
        nativeStep: LegStep,
        nativeTerminalStepIndex: Int,
        provenTemporaryTerminal: ProvenTemporaryTerminal?,
    ) {
        // Voice triggers are first rebuilt through their builders using DistanceConverter.toMeters
        // on the original distance and unit, so the checks below see converted values.
        val voice = (nativeStep.voiceInstructions() ?: emptyList()).map { voiceInstruction ->
            val builder = voiceInstruction.toBuilder() as ai.garvevel.kits.directions.models.instruction.VoiceInstructionsBuilder
            builder.distanceAlongGeometry = DistanceConverter.toMeters(voiceInstruction.distanceAlongGeometry(), voiceInstruction.unit())
            builder.unit = "meters"
            builder.build()
        }
        // A null distance fails requireNotNull and a NaN or infinite one fails require, both with
        // IllegalArgumentException.
        for (v in voice) {
            val d = requireNotNull(v.distanceAlongGeometry())
            require(d.absoluteValue <= Double.MAX_VALUE) { "Native voice guidance trigger is invalid" }
        }
        val banners = nativeStep.bannerInstructions() ?: emptyList()
        for (b in banners) {
            require(b.distanceAlongGeometry().absoluteValue <= Double.MAX_VALUE) { "Native banner guidance trigger is invalid" }
        }
        // A native Step with no triggers passes without any terminal proof, even when
        // provenTemporaryTerminal is null.
        if (voice.isEmpty() && banners.isEmpty()) return

        val proven = provenTemporaryTerminal
        // The proof must exist and start at the Step right after the native terminal Step; e.g.
        // terminal index 4 requires firstStepIndex 5.
        require(proven != null && proven.evidence.firstStepIndex == nativeTerminalStepIndex + 1) {
            "Native final-Step guidance target cannot be proven as the temporary destination"
        }

        val targetStep = proven.step
        // Indexing this two-Step list makes the native Step owner index 0 and the proven target
        // Step index 1, which verifyExclusiveFinalStepTriggers relies on.
        val targetDistances = GuidanceIndexer.buildGuidanceIndex(listOf(nativeStep, targetStep))
        verifyExclusiveFinalStepTriggers(targetDistances, GuidanceField.VOICE, voice.size)
        verifyExclusiveFinalStepTriggers(targetDistances, GuidanceField.BANNER, banners.size)
    }

    fun verifyExclusiveFinalStepTriggers(
        index: GuidanceOwnerIndex,
        field: GuidanceField,
        ownerCount: Int,
    ) {
        // Every ordinal from 0 to ownerCount - 1 needs at least one reference, and all of its
        // references must target index 1; a count of 0 checks nothing.
        for (i in 0 until ownerCount) {
            val refs = index.references.filter {
                it.field == field && it.ownerStepIndex == 0 && it.eventOrdinal == i
            }
            val valid = refs.isNotEmpty() && refs.all { it.targetStepIndex == 1 }
            require(valid) { "Native final-Step $field guidance target is not exclusively the temporary destination" }
        }
    }

    /**
     * Maps a trigger position along the source geometry onto the output geometry and returns
     * the remaining distance to the end of the output geometry.
     */
    fun computeCompleteBoundaryDistance(
        sourceGeometry: List<LatLon>,
        sourceDistances: DoubleArray,
        outputGeometry: List<LatLon>,
        outputDistances: DoubleArray,
        geometryMetric: GeometryMetric,
        sourceTriggerM: Double,
    ): Double {
        // Example: the point 40 m along the source is projected onto a 130 m output; a unique hit
        // at 95 m along with an offset of at most 3.0 m returns 35 m remaining.
        val sourcePoint = GeodesicShapeUtils.interpolateAtDistance(sourceGeometry, sourceDistances, sourceTriggerM)
        val projection = GeodesicShapeUtils.checkUniqueProjection(
            outputGeometry,
            outputDistances,
            sourcePoint.latitude,
            sourcePoint.longitude,
            geometryMetric,
        )
        // An ambiguous projection, or one more than 3.0 m off the output line, throws instead of
        // picking a position.
        require(projection.unique && projection.projection.offsetM <= 3.0) {
            "complete-boundary guidance trigger cannot be uniquely mapped"
        }
        return outputDistances.last() - projection.projection.alongM
    }

    /**
     * Each trigger becomes a start-relative position on a source of length sourceTotal, is
     * filtered, mapped by computeDistance, clamped at zero and deduplicated; missing or non-finite
     * values are silently dropped.
     */
    fun remapStepGuidanceTriggers(
        targetStep: LegStep,
        sourceTotal: Double,
        toleranceStartM: Double,
        toleranceEndM: Double,
        computeDistance: (Double) -> Double,
    ): VoiceAndBannerResult {
        val stepDistance = targetStep.distance()
        // Rescales the Step's reported distance to the measured geometry; e.g. sourceTotal 120 and
        // distance 100 give 1.2, while a non-finite distance or one of 0.05 or less leaves 1.0.
        val scale = if (stepDistance.absoluteValue <= Double.MAX_VALUE && stepDistance > 0.05) sourceTotal / stepDistance else 1.0

        val mappedVoice = targetStep.voiceInstructions().orEmpty().mapNotNull { voiceInstruction ->
            val canonicalBuilder = voiceInstruction.toBuilder() as ai.garvevel.kits.directions.models.instruction.VoiceInstructionsBuilder
            canonicalBuilder.distanceAlongGeometry = DistanceConverter.toMeters(voiceInstruction.distanceAlongGeometry(), voiceInstruction.unit())
            canonicalBuilder.unit = "meters"
            val canonical = canonicalBuilder.build()
            val remainingVal = canonical.distanceAlongGeometry()
            if (remainingVal == null || !(remainingVal.absoluteValue <= Double.MAX_VALUE)) return@mapNotNull null
            // Clamping into 0..sourceTotal first means that with scale 1.2 a remaining 50 m
            // becomes position 120 - 60 = 60, and a remaining 200 m becomes position 0.
            val currentSource = (sourceTotal - (remainingVal * scale).coerceIn(0.0, sourceTotal))
            // Both tolerances are tested alike with 0.05 m slack; falling below either bound drops
            // the trigger.
            if (currentSource + 0.05 < toleranceStartM || currentSource + 0.05 < toleranceEndM) return@mapNotNull null
            val sourceTrigger = computeDistance(currentSource)
            if (!(sourceTrigger.absoluteValue <= Double.MAX_VALUE)) return@mapNotNull null
            val mappedBuilder = canonical.toBuilder() as ai.garvevel.kits.directions.models.instruction.VoiceInstructionsBuilder
            // The mapped value is clamped to at least 0 before the voice instruction is rebuilt
            // with it.
            mappedBuilder.distanceAlongGeometry = sourceTrigger.coerceAtLeast(0.0)
            mappedBuilder.unit = "meters"
            mappedBuilder.build()
        }

        // Banners follow the same steps as voice, without the unit conversion or null check.
        val mappedBanners = targetStep.bannerInstructions().orEmpty().mapNotNull { bannerInstruction ->
            val remainingVal = bannerInstruction.distanceAlongGeometry()
            if (!(remainingVal.absoluteValue <= Double.MAX_VALUE)) return@mapNotNull null
            val currentSource = (sourceTotal - (remainingVal * scale).coerceIn(0.0, sourceTotal))
            if (currentSource + 0.05 < toleranceStartM || currentSource + 0.05 < toleranceEndM) return@mapNotNull null
            val sourceTrigger = computeDistance(currentSource)
            if (!(sourceTrigger.absoluteValue <= Double.MAX_VALUE)) return@mapNotNull null
            val mappedBuilder = bannerInstruction.toBuilder() as ai.garvevel.kits.directions.models.instruction.BannerInstructionsBuilder
            mappedBuilder.distanceAlongGeometry = sourceTrigger.coerceAtLeast(0.0)
            mappedBuilder.build()
        }

        // Keep one instruction per 3 m window; any instruction within 3 m of a kept one must match it.
        val voiceByRemaining = linkedMapOf<Double, VoiceInstructions>()
        // Insertion follows VoiceDistanceComparator order, so that comparator decides which
        // instruction in a window is kept and the order of the returned list.
        for (instruction in mappedVoice.sortedWith(VoiceDistanceComparator())) {
            val key = requireNotNull(instruction.distanceAlongGeometry())
            // Nearness is strict: keys 100.0 and 102.9 share a window, but 103.0 starts its own
            // entry.
            val nearby = voiceByRemaining.filterKeys { (it - key).absoluteValue < 3.0 }.values
            if (nearby.isEmpty()) {
                voiceByRemaining[key] = instruction
            } else {
                // Voice instructions count as the same only when both announcement and SSML
                // announcement are equal.
                val same = nearby.all {
                    it.announcement() == instruction.announcement() &&
                        it.ssmlAnnouncement() == instruction.ssmlAnnouncement()
                }
                require(same) { "voice guidance conflict at one trigger position" }
            }
        }

        // Banners use the same 3 m grouping, in BannerDistanceComparator order.
        val bannerByRemaining = linkedMapOf<Double, BannerInstructions>()
        for (instruction in mappedBanners.sortedWith(BannerDistanceComparator())) {
            val key = instruction.distanceAlongGeometry()
            val nearby = bannerByRemaining.filterKeys { (it - key).absoluteValue < 3.0 }.values
            if (nearby.isEmpty()) {
                bannerByRemaining[key] = instruction
            } else {
                // Both sides are rebuilt with the same field set to 0.0 before comparing, so
                // banners differing only there are equal, while any other difference throws.
                for (a in nearby) {
                    val existingBuilder = a.toBuilder() as ai.garvevel.kits.directions.models.instruction.BannerInstructionsBuilder
                    existingBuilder.distanceAlongGeometry = 0.0
                    val instructionBuilder = instruction.toBuilder() as ai.garvevel.kits.directions.models.instruction.BannerInstructionsBuilder
                    instructionBuilder.distanceAlongGeometry = 0.0
                    val same = existingBuilder.build() == instructionBuilder.build()
                    require(same) { "banner guidance conflict at one trigger position" }
                }
            }
        }

        // A Step with no triggers yields two empty lists.
        return VoiceAndBannerResult(
            voiceByRemaining.values.toList(),
            bannerByRemaining.values.toList(),
        )
    }
}
