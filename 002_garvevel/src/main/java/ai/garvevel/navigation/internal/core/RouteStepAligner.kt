/*
 * Rebuilds and validates route legs and steps so that a natively computed prefix can stand in for,
 * or be spliced onto, a frozen base route. rebuildPrefixLeg snaps each maneuver to its step
 * geometry, carries headings from step to step, converts voice distances to meters and recomputes
 * the leg annotation and totals. extractTerminalStep first strips a proven temporary arrival step,
 * and fuseInStepPrefix joins a native prefix step with the remainder of a base step. Every check
 * goes through shared helpers that decode polylines, measure with the supplied GeometryMetric and
 * fail through require, using a fixed 3 m position tolerance and a 5 degree heading tolerance.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegAnnotation
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.literals.Distance
import ai.garvevel.kits.directions.models.literals.Duration
import ai.garvevel.navigation.core.offline.GeometryMetric
import ai.garvevel.navigation.core.offline.StepMappingKind
import kotlin.math.abs
import kotlin.math.min

/**
 * Produces a new leg from prefixLeg whose steps are the given steps after normalization, with
 * distance, duration and annotation recomputed from their geometry. nativePrefixVoiceStepCount
 * must be non-null and between 1 and steps.size, and only that many leading steps get their voice
 * instructions converted.
 */
internal fun rebuildPrefixLeg(
    prefixLeg: RouteLeg, steps: List<LegStep>, nativePrefixVoiceStepCount: Int?,
    metric: GeometryMetric
): RouteLeg {
    require(steps.isNotEmpty()); val voiceStepCount: Int = nativePrefixVoiceStepCount!!; require(voiceStepCount in 1..steps.size)
    // Steps are rebuilt through their builders so the snapping works on copies; snapStepStarts
    // moves each maneuver location onto the first point of its geometry and fails if a usable
    // location lies more than 3 m away.
    val copies = steps.mapTo(ArrayList<LegStep>()) { it.toBuilder().build() }; val snapped = snapStepStarts(copies, metric)
    // Holds the exit heading of the most recent step with measurable geometry; a degenerate step
    // leaves it unchanged, so the following step inherits the heading of the last usable one.
    var pendingHeading: Double? = null
    val normalized = snapped.map { step ->
        var next = step; val pts = stepCoordinates(next)
        // Only steps with at least two points and more than 1 mm of non-degenerate length get
        // headings, because computeHeading rejects shorter geometry.
        if (pts.size >= 2 && buildSegments(pts, metric).sumOf { it.distanceM } > 0.001) {
            // Both headings sample up to 5 m of geometry: the entry heading from the first point
            // forward, the exit heading from up to 5 m before the end to the last point.
            val inHeading = computeHeading(pts, true, metric); val outHeading = computeHeading(pts, false, metric)
            val maneuverBuilder = step.maneuver().toBuilder() as ai.garvevel.kits.directions.models.StepManeuverBuilder
            maneuverBuilder.bearingAfter = inHeading
            // The previous Step's exit heading becomes this maneuver's incoming heading.
            pendingHeading?.let { maneuverBuilder.bearingBefore = it }
            val stepBuilder = step.toBuilder() as ai.garvevel.kits.directions.models.LegStepBuilder
            stepBuilder.maneuver = maneuverBuilder.build()
            next = stepBuilder.build()
            // Set only after this step's maneuver is built, so a step never receives its own exit
            // heading as its incoming one.
            pendingHeading = outHeading
        }
        next
    }.mapIndexed { index, step ->
        if (index >= voiceStepCount) step else {
            val stepBuilder = step.toBuilder() as ai.garvevel.kits.directions.models.LegStepBuilder
            stepBuilder.voiceInstructions = step.voiceInstructions().orEmpty().map { instruction ->
                val instructionBuilder = instruction.toBuilder() as ai.garvevel.kits.directions.models.instruction.VoiceInstructionsBuilder
                // Each instruction distance is converted to meters from its declared unit and the
                // unit is rewritten to match, so the leading steps carry a single unit.
                instructionBuilder.distanceAlongGeometry = DistanceConverter.toMeters(instruction.distanceAlongGeometry(), instruction.unit())
                instructionBuilder.unit = "meters"
                instructionBuilder.build()
            }
            stepBuilder.build()
        }
    }
    // The annotation has one entry per non-degenerate segment, so the leg length is the measured
    // geometry length rather than the steps' declared distances.
    val annotation = buildAnnotation(normalized, metric)
    val distance = requireNotNull(annotation.distance()).sum(); val duration = requireNotNull(annotation.duration()).sum()
    // Both totals must be finite and non-negative; a NaN or negative step duration fails here.
    require(distance.isFinite() && distance >= 0.0); require(duration.isFinite() && duration >= 0.0)
    val legBuilder = prefixLeg.toBuilder() as ai.garvevel.kits.directions.models.RouteLegBuilder
    legBuilder.steps = normalized
    legBuilder.rawDistance = Distance().apply { value = distance }
    legBuilder.rawDuration = Duration().apply { value = duration }
    legBuilder.annotation = annotation
    legBuilder.summary = null
    return legBuilder.build()
}
/**
 * Returns the prefix steps ready for rebuilding: without a hint every step is copied unchanged;
 * with a hint the last step is removed only after it is proven to be a temporary arrival at the
 * hinted coordinate, and the removed step is returned alongside the hint.
 */
internal fun extractTerminalStep(prefixLeg: RouteLeg,hint: TemporaryTerminalStep?,metric: GeometryMetric): NormalizedPrefix {
    val sourceSteps=prefixLeg.steps().orEmpty(); require(sourceSteps.isNotEmpty()){"native prefix steps empty"}; val terminal=hint ?: return NormalizedPrefix(sourceSteps.map{it.toBuilder().build()}, null)
    // The hint must name the final step; any other index fails before the step is inspected.
    require(terminal.outputStepIndex==sourceSteps.lastIndex); val step=sourceSteps.last(); val maneuver=step.maneuver()
    val target=LatLon(terminal.coordinate.latitude,terminal.coordinate.longitude)
    // Evidence for a temporary terminal is an arrive maneuver with distance at most 3, duration at
    // most 1, weight absent or at most 1, at least two geometry points, and both the maneuver
    // location and the last point within 3 m of the hinted coordinate; any mismatch throws instead
    // of keeping or dropping the step.
    require(maneuver.type().equals("arrive",true)&&step.distance().isFinite()&&step.distance() in 0.0..3.0&&
        step.duration().isFinite()&&step.duration() in 0.0..1.0&&
        (step.weight()==null||requireNotNull(step.weight()).toDouble().let{it.isFinite()&&it in 0.0..1.0})&&
        stepCoordinates(step).let{points->points.size>=2&&
            LatLon(maneuver.location().latitude(),maneuver.location().longitude()).distanceTo(target,metric)<=3.0&&
            points.last().distanceTo(target,metric)<=3.0}){"temporary terminal evidence does not match the final prefix Step"}
    // A prefix consisting only of the arrival is rejected, since removing it would leave no step.
    val steps=sourceSteps.dropLast(1).map{it.toBuilder().build()}; require(steps.isNotEmpty()){"temporary terminal removal leaves no prefix Step"}
    return NormalizedPrefix(steps, ProvenTemporaryTerminal(terminal, step.toBuilder().build()))
}
/**
 * Splices a native prefix step onto the part of baseStep beyond upstreamStartOffsetM, after
 * proving the native fragment retraces the base geometry and meets it at expectedRejoin. The
 * result has the merged geometry, length measured along it, duration and weight prorated from the
 * base suffix, combined guidance, and a maneuver aligned to its first point.
 */
internal fun fuseInStepPrefix(nativePrefixStep: LegStep,baseStep: LegStep,mapping: StepSourceMapping,
    upstreamStartOffsetM: Double,expectedRejoin: GeoPoint,proven: ProvenTemporaryTerminal?,
    metric: GeometryMetric): LegStep {
    val base=stepCoordinates(baseStep); val baseCumulative=base.cumulativeDistances(metric); val sourceLength=baseCumulative.last()
    // The offset must lie within the base step's length, and the mapping must be a PREFIX mapping
    // with a finite, non-empty, non-negative source range.
    require(upstreamStartOffsetM in 0.0..sourceLength&&mapping.mappingKind==StepMappingKind.PREFIX&&
        mapping.sourceGeometryFromM.isFinite()&&mapping.sourceGeometryToM.isFinite()&&
        mapping.sourceGeometryFromM>=0.0&&mapping.sourceGeometryFromM<mapping.sourceGeometryToM)
    // Scales the offset by the ratio of the source range bounds, clamped to 0..1; from 20, to 80
    // and offset 40 give 40 × 0.25 = 10 m as the start of the base slice compared below.
    val expectedSourceEndM=upstreamStartOffsetM*(mapping.sourceGeometryFromM/mapping.sourceGeometryToM).coerceIn(0.0,1.0)
    val exactPrefixPoints=stepCoordinates(nativePrefixStep); val mappedManeuver=nativePrefixStep.maneuver()
    // The fused step continues into the base suffix, so its maneuver may not be an arrival.
    require(!mappedManeuver.type().equals("arrive",true)){"mapped Native in-step business Step cannot use an arrive maneuver"}
    val mappedLocation=mappedManeuver.location()
    assertWithinGap(LatLon(mappedLocation.latitude(),mappedLocation.longitude()),exactPrefixPoints.first(),"mapped Native in-step maneuver start",metric)
    val native=exactPrefixPoints.cumulativeDistances(metric)
    require(mapping.outputGeometryFromM.isFinite()&&mapping.outputGeometryToM.isFinite()); require(mapping.outputGeometryFromM<mapping.outputGeometryToM)
    // The native fragment starts at the output range ratio applied to the native length and runs
    // to its end; its first decoded point is then located on the base geometry.
    val nativeEndM=native.last()*(mapping.outputGeometryFromM/mapping.outputGeometryToM).coerceIn(0.0,1.0)
    val nativeFragmentGeometry=exactPrefixPoints.sliceShape(native,nativeEndM,native.last()); val projectedStart=PolylineCodec.decode(nativeFragmentGeometry).first()
    // The projection must be unique, within 3 m and strictly before the offset, so the fragment
    // maps onto exactly one place on the base step and starts upstream of the offset.
    val startProjection=base.checkUniqueProjection(baseCumulative,projectedStart.latitude,projectedStart.longitude,metric)
    require(startProjection.unique){"mapped start projection onto frozen source Step is ambiguous"}
    require(startProjection.projection.residualM<=3.0){"mapped start is not on frozen source Step"}
    require(startProjection.projection.alongM<upstreamStartOffsetM){"mapped source fragment is not monotonic"}
    // The native fragment and the matching base slice must agree in endpoints, lateral deviation,
    // end headings and forward order.
    assertGeometriesEquivalent(nativeFragmentGeometry,base.sliceShape(baseCumulative,expectedSourceEndM,upstreamStartOffsetM),metric)
    val baseSuffixPoints=PolylineCodec.decode(base.sliceShape(baseCumulative,upstreamStartOffsetM,sourceLength))
    // The rejoin point ties the pieces together: the native end and the base suffix start must
    // each lie within 3 m of it and of each other.
    val rejoin=LatLon(expectedRejoin.latitude,expectedRejoin.longitude); assertWithinGap(exactPrefixPoints.last(),rejoin,"native prefix/rejoin",metric)
    assertWithinGap(baseSuffixPoints.first(),rejoin,"base suffix/rejoin",metric); assertWithinGap(exactPrefixPoints.last(),baseSuffixPoints.first(),"in-step fused seam",metric)
    val terminalHeading=computeHeading(exactPrefixPoints,false,metric); val suffixHeading=computeHeading(baseSuffixPoints,true,metric)
    // Smallest angle between the headings: for native 350 and frozen 10, (350 − 10 + 540) % 360 =
    // 160, minus 180 is −20, giving 20 degrees, which exceeds the 5 degree limit.
    val headingDifference=abs(((terminalHeading-suffixHeading+540.0)%360.0)-180.0)
    require(headingDifference<=5.0){
        "in-step fused seam heading differs by ${headingDifference}deg " +
            "(native=$terminalHeading, frozen=$suffixHeading, baseline=5.0m)"}
    // The native end point and the suffix start point are both replaced by the rejoin coordinate,
    // so the seam appears exactly once.
    val mergedPoints=exactPrefixPoints.dropLast(1)+rejoin+baseSuffixPoints.drop(1)
    val mergedGeometry=PolylineCodec.encode(mergedPoints); val suffixLength=pathLength(baseSuffixPoints,metric)
    val nativeWeightValue=nativePrefixStep.weight(); val baseWeightValue=baseStep.weight()
    val nativeDuration=nativePrefixStep.duration().finiteNonNegative("native prefix duration"); val baseDuration=baseStep.duration().finiteNonNegative("frozen Step duration")
    val nativeWeight=nativeWeightValue?.toDouble()?.finiteNonNegative("native prefix weight"); val baseWeight=baseWeightValue?.toDouble()?.finiteNonNegative("frozen Step weight")
    // The suffix fraction is the share of the base step that remains; the base length must be
    // positive so the division is defined.
    require(suffixLength.isFinite()&&suffixLength>=0.0); require(sourceLength.isFinite()&&sourceLength>0.0); val suffixFraction=suffixLength/sourceLength
    require(suffixFraction in 0.0..1.0)
    // Only the remaining share of the base cost is added: a 200 m, 100 s base step with a 50 m
    // suffix adds 25 s to the native duration. Weight becomes null when either side lacks one.
    val duration=nativeDuration+baseDuration*suffixFraction; val weight=if(nativeWeight!=null&&baseWeight!=null) nativeWeight+baseWeight*suffixFraction else null
    // Descriptive fields must agree where both sides have a non-blank value; a blank on either
    // side is not a conflict.
    assertNoFieldConflict(nativePrefixStep.name(),baseStep.name(),"road name"); assertNoFieldConflict(nativePrefixStep.ref(),baseStep.ref(),"road reference")
    assertNoFieldConflict(nativePrefixStep.drivingSide(),baseStep.drivingSide(),"driving side"); assertNoFieldConflict(nativePrefixStep.mode(),baseStep.mode(),"travel mode")
    assertNoFieldConflict(nativePrefixStep.exits(),baseStep.exits(),"exit"); assertNoFieldConflict(nativePrefixStep.destinations(),baseStep.destinations(),"destination")
    // Shields compare by image URL and label together, and conflict only when both steps have one.
    val nativeShield=nativePrefixStep.roadShield()?.let{it.imageUrl() to it.label()}; val baseShield=baseStep.roadShield()?.let{it.imageUrl() to it.label()}
    require(nativeShield==null||baseShield==null||nativeShield==baseShield){"road shield conflict"}
    // Guidance is built from both steps and the mapping, and its voice and banner lists replace
    // the native step's own.
    val guidance=buildMappedFinalStepGuidance(nativePrefixStep,baseStep,mapping,upstreamStartOffsetM,mapping.outputStepIndex,proven,metric)
    val stepBuilder=nativePrefixStep.toBuilder() as ai.garvevel.kits.directions.models.LegStepBuilder
    stepBuilder.geometry=mergedGeometry
    stepBuilder.rawDistance=Distance().apply{value=pathLength(mergedPoints,metric)}
    stepBuilder.rawDuration=Duration().apply{value=duration}
    stepBuilder.weight=weight
    stepBuilder.voiceInstructions=guidance.voice
    stepBuilder.bannerInstructions=guidance.banners
    // Realigning last moves the maneuver onto the merged geometry's first point and recomputes its
    // entry heading from the merged points.
    return alignManeuver(stepBuilder.build(),metric)
}
/**
 * Fails when two steps describe different maneuvers: type and modifier must match ignoring case,
 * with a missing modifier equal to an empty one; locations must be within 3 m; text fields, exit
 * number and shield must agree wherever both sides supply them.
 */
internal fun assertStepsMatch(actual: LegStep,expected: LegStep,metric: GeometryMetric){
    val actualManeuver=actual.maneuver();val expectedManeuver=expected.maneuver()
    require(actualManeuver.type().equals(expectedManeuver.type(),true)&&actualManeuver.modifier().orEmpty()
        .equals(expectedManeuver.modifier().orEmpty(),true))
    assertWithinGap(LatLon(actualManeuver.location().latitude(),actualManeuver.location().longitude()),
        LatLon(expectedManeuver.location().latitude(),expectedManeuver.location().longitude()),"maneuver location",metric)
    assertNoFieldConflict(actual.name(),expected.name(),"road name");assertNoFieldConflict(actual.ref(),expected.ref(),"road reference")
    assertNoFieldConflict(actual.drivingSide(),expected.drivingSide(),"driving side");assertNoFieldConflict(actual.mode(),expected.mode(),"travel mode")
    assertNoFieldConflict(actual.exits(),expected.exits(),"exit");assertNoFieldConflict(actual.destinations(),expected.destinations(),"destination")
    assertNoFieldConflict(actual.rotaryName(),expected.rotaryName(),"rotary name")
    assertNoFieldConflict(actual.rotaryPronunciation(),expected.rotaryPronunciation(),"rotary pronunciation")
    if(actualManeuver.exit()!=null&&expectedManeuver.exit()!=null) require(actualManeuver.exit()==expectedManeuver.exit()){"maneuver exit conflict"}
    val actualShield=actual.roadShield()?.let{it.imageUrl() to it.label()};val expectedShield=expected.roadShield()?.let{it.imageUrl() to it.label()}
    require(actualShield==null||expectedShield==null||actualShield==expectedShield){"road shield conflict"}
}
/**
 * Returns a copy of step whose maneuver location is the first geometry point and whose maneuver
 * builder receives the entry heading; the geometry needs at least two points and more than 1 mm of
 * length.
 */
internal fun alignManeuver(step: LegStep, metric: GeometryMetric): LegStep {
    val points = stepCoordinates(step)
    require(points.size >= 2)
    val heading = computeHeading(points, true, metric)
    val maneuverBuilder = step.maneuver().toBuilder() as ai.garvevel.kits.directions.models.StepManeuverBuilder
    val coordinateBuilder = ai.garvevel.kits.directions.models.literals.Coordinate.builder()
    coordinateBuilder.latitude(points[0].latitude)
    coordinateBuilder.longitude(points[0].longitude)
    maneuverBuilder.coordinate = coordinateBuilder.build()
    maneuverBuilder.bearingAfter = heading
    val stepBuilder = step.toBuilder() as ai.garvevel.kits.directions.models.LegStepBuilder
    stepBuilder.maneuver = maneuverBuilder.build()
    return stepBuilder.build()
}
/**
 * Checks that two encoded polylines trace the same path: endpoints within 3 m, every point of each
 * within 3 m of the other line, start and end headings within 5 degrees, and projections that
 * advance along the other line.
 */
internal fun assertGeometriesEquivalent(actualGeometry: String, expectedGeometry: String, metric: GeometryMetric) {
    val actualPoints = PolylineCodec.decode(actualGeometry)
    val expectedPoints = PolylineCodec.decode(expectedGeometry)
    require(actualPoints.size >= 2 && expectedPoints.size >= 2)
    assertWithinGap(actualPoints.first(), expectedPoints.first(), "equivalent geometry start", metric)
    assertWithinGap(actualPoints.last(), expectedPoints.last(), "equivalent geometry end", metric)
    // Deviation is measured both ways, so a geometry that covers only part of the other, or bulges
    // away from it, still fails.
    val actualDeviation = actualPoints.maxOf { expectedPoints.projectPoint(it.latitude, it.longitude, metric).residualM }
    val expectedDeviation = expectedPoints.maxOf { actualPoints.projectPoint(it.latitude, it.longitude, metric).residualM }
    require(actualDeviation <= 3.0 && expectedDeviation <= 3.0) { "geometry lateral deviation exceeds 3m" }
    val actualStartHeading = computeHeading(actualPoints, true, metric)
    val expectedStartHeading = computeHeading(expectedPoints, true, metric)
    val startDifference = abs((actualStartHeading - expectedStartHeading + 540.0) % 360.0 - 180.0)
    require(startDifference <= 5.0) {
        "equivalent geometry start heading differs by ${startDifference}deg " +
            "(actual=$actualStartHeading, expected=$expectedStartHeading, baseline=5.0m)"
    }
    val actualEndHeading = computeHeading(actualPoints, false, metric)
    val expectedEndHeading = computeHeading(expectedPoints, false, metric)
    val endDifference = abs((actualEndHeading - expectedEndHeading + 540.0) % 360.0 - 180.0)
    require(endDifference <= 5.0) {
        "equivalent geometry end heading differs by ${endDifference}deg " +
            "(actual=$actualEndHeading, expected=$expectedEndHeading, baseline=5.0m)"
    }
    // Projections onto the other geometry must move forward, tolerating 1m of backtracking.
    var previousAlong = -1.0
    for (point in actualPoints) {
        val along = expectedPoints.projectPoint(point.latitude, point.longitude, metric).alongM
        // The first point always passes because previousAlong starts at −1; after that a
        // projection may fall back by at most 1 m, so a point projecting at 9 m after one at 10.5
        // m fails.
        require(!(along + 1.0 < previousAlong))
        previousAlong = along
    }
    previousAlong = -1.0
    for (point in expectedPoints) {
        val along = actualPoints.projectPoint(point.latitude, point.longitude, metric).alongM
        require(!(along + 1.0 < previousAlong))
        previousAlong = along
    }
}
/**
 * Concatenates leg polylines into one route polyline; each leg needs two points and must start
 * within 3 m of where the previous leg ended.
 */
internal fun joinLegGeometries(legGeometries: ArrayList<String>,metric: GeometryMetric): String {
    val points = ArrayList<LatLon>()
    legGeometries.forEachIndexed { index, raw ->
        val split = PolylineCodec.decode(raw)
        require(split.size >= 2)
        appendCanonical(points, split, "route leg $index", metric)
    }
    require(points.size >= 2)
    return PolylineCodec.encode(points)
}
/**
 * Concatenates step polylines for one leg; only the final step may have fewer than two points,
 * only if it is an arrive maneuver, and its points are then not added.
 */
internal fun joinStepGeometries(steps: List<LegStep>,metric: GeometryMetric): String{require(steps.isNotEmpty());val points=ArrayList<LatLon>();steps.forEachIndexed{index,step->val split=stepCoordinates(step);if(split.size<2)require(index==steps.lastIndex&&step.maneuver().type().equals("arrive",true)) else appendCanonical(points,split,"leg step $index",metric)};require(points.size>=2);return PolylineCodec.encode(points)}
internal fun stepCoordinates(step: LegStep): List<LatLon> = PolylineCodec.decode(step.geometry() ?: "")
/**
 * Builds per-segment distance, duration and speed lists by spreading each step's duration over its
 * segments by length; a 100 s step with segments of 30 m and 70 m yields durations of 30 s and 70
 * s and speeds of 1 m/s.
 */
internal fun buildAnnotation(steps: List<LegStep>, metric: GeometryMetric): LegAnnotation {
    val distances = ArrayList<Double>()
    val durations = ArrayList<Double>()
    steps.forEach { step ->
        val points = stepCoordinates(step)
        // Steps with fewer than two points or no measurable length add no entries, so their
        // duration is left out of the annotation.
        if (points.size < 2) return@forEach
        val segmentDistances = buildSegments(points, metric).map { it.distanceM }
        val geometryDistance = segmentDistances.sum()
        if (geometryDistance <= 0.0) return@forEach
        segmentDistances.forEach { segmentDistance ->
            distances += segmentDistance
            durations += segmentDistance / geometryDistance * step.duration()
        }
    }
    // At least one measurable segment must exist across all steps.
    require(distances.isNotEmpty() && distances.size == durations.size)
    val speeds = distances.indices.map { index ->
        if (durations[index] > 0.0) distances[index] / durations[index] else 0.0
    }
    val annotationBuilder = ai.garvevel.kits.directions.models.LegAnnotationBuilder()
    annotationBuilder.distance = distances
    annotationBuilder.duration = durations
    annotationBuilder.speed = speeds
    annotationBuilder.congestion = null
    return annotationBuilder.build()
}
/**
 * Turns consecutive point pairs into measured segments, dropping pairs whose distance is zero or
 * not finite, so n points give at most n − 1 segments.
 */
internal fun buildSegments(points: List<LatLon>, metric: GeometryMetric): ArrayList<GeometrySegment> {
    val segments = ArrayList<GeometrySegment>()
    // Zero-length and non-finite segments are skipped.
    for ((from, to) in points.zipWithNext()) {
        val distance = from.distanceTo(to, metric)
        if (distance.isFinite() && distance > 0.0) {
            segments.add(GeometrySegment(from, to, distance))
        }
    }
    return segments
}
/**
 * Moves each maneuver location onto the first point of its step geometry. A step with no point is
 * accepted only as the last step, with an arrive maneuver and a usable location, and is kept as
 * is.
 */
internal fun snapStepStarts(steps: ArrayList<LegStep>, metric: GeometryMetric): ArrayList<LegStep> {
    val snapped = ArrayList<LegStep>(steps.size)
    steps.forEachIndexed { index, step ->
        val maneuver = step.maneuver()
        val location = maneuver.location()
        val mappedStart = stepCoordinates(step).firstOrNull()
        if (mappedStart == null) {
            require(index == steps.lastIndex && maneuver.type().equals("arrive", ignoreCase = true)) {
                "step $index geometry unavailable"
            }
            val latitude = location.latitude()
            val longitude = location.longitude()
            // A coordinate is unusable when out of range or within 1e-6 degrees of zero in both
            // latitude and longitude.
            require(
                !(abs(latitude) > 90.0 || abs(longitude) > 180.0 ||
                    abs(latitude) < 1e-6 && abs(longitude) < 1e-6)
            ) { "final arrive maneuver coordinate unavailable" }
            snapped.add(step)
        } else {
            val latitude = location.latitude()
            val longitude = location.longitude()
            // An unusable maneuver coordinate is replaced without checking its gap.
            if (!(abs(latitude) > 90.0) && !(abs(longitude) > 180.0) &&
                (!(abs(latitude) < 1e-6) || !(abs(longitude) < 1e-6))
            ) {
                assertWithinGap(
                    LatLon(location.latitude(), location.longitude()),
                    mappedStart,
                    "step $index maneuver/start",
                    metric
                )
            }
            val stepBuilder = step.toBuilder() as ai.garvevel.kits.directions.models.LegStepBuilder
            val maneuverBuilder = maneuver.toBuilder() as ai.garvevel.kits.directions.models.StepManeuverBuilder
            val coordinateBuilder = ai.garvevel.kits.directions.models.literals.Coordinate.builder()
            coordinateBuilder.latitude(mappedStart.latitude)
            coordinateBuilder.longitude(mappedStart.longitude)
            maneuverBuilder.coordinate = coordinateBuilder.build()
            stepBuilder.maneuver = maneuverBuilder.build()
            snapped.add(stepBuilder.build())
        }
    }
    return snapped
}

/**
 * Returns the bearing at one end of a polyline, sampled over the first or last 5 m, or over the
 * whole line when shorter; for a 3 m line both ends give the bearing from first to last point, and
 * for a 20 m line the end heading starts at the point interpolated at 15 m.
 */
internal fun computeHeading(
    points: List<LatLon>,
    atStart: Boolean,
    metric: GeometryMetric
): Double {
    val cumulative = points.cumulativeDistances(metric)
    val totalLength = cumulative.last()
    require(totalLength > 0.001) {
        "equivalent geometry has no non-degenerate segment for heading validation"
    }
    val sampleDistance = min(5.0, totalLength)
    return if (atStart) {
        bearingBetween(
            points.first(),
            points.interpolateAtDistance(cumulative, sampleDistance)
        )
    } else {
        val endSample = points.interpolateAtDistance(cumulative, totalLength - sampleDistance)
        bearingBetween(endSample, points.last())
    }
}

/** Initial great-circle bearing from [from] to [to], in degrees within [0, 360). */
internal fun bearingBetween(from: LatLon, to: LatLon): Double {
    val fromLatitude = Math.toRadians(from.latitude)
    val toLatitude = Math.toRadians(to.latitude)
    val deltaLongitude = Math.toRadians(to.longitude - from.longitude)
    val y = Math.cos(toLatitude) * Math.sin(deltaLongitude)
    val x = Math.sin(toLatitude) * Math.cos(fromLatitude)
    val z = Math.cos(toLatitude) * Math.sin(fromLatitude)
    // atan2 returns −180 to 180 degrees; adding 360 and taking the remainder maps −90 to 270 and
    // leaves 90 as 90.
    return (Math.toDegrees(Math.atan2(y, x - Math.cos(deltaLongitude) * z)) + 360.0) % 360.0
}

/**
 * Sums raw point-to-point distances, including zero-length pairs, unlike buildSegments.
 */
internal fun pathLength(points: List<LatLon>, metric: GeometryMetric): Double =
    points.zipWithNext().sumOf { (from, to) -> from.distanceTo(to, metric) }
/**
 * Shared 3 m position tolerance; the failure message reports the measured gap.
 */
internal fun assertWithinGap(a: LatLon,b: LatLon,label: String,metric: GeometryMetric){val gap=a.distanceTo(b,metric);require(gap<=3.0){"$label gap ${gap}m exceeds 3.0m"}}
/**
 * Null, empty or whitespace-only values on either side never conflict; otherwise the strings must
 * be exactly equal, including case.
 */
internal fun assertNoFieldConflict(actual: String?,expected: String?,label: String){if(actual.isNullOrBlank()||expected.isNullOrBlank())return;require(actual==expected){"$label conflict"}}

/**
 * Treats the first new point as an alias of output's current last point: the first batch is copied
 * whole, and each later batch must start within 3 m of output's end and has its first point
 * dropped.
 */
internal fun appendCanonical(output: ArrayList<LatLon>, points: List<LatLon>, label: String, metric: GeometryMetric) {
    val firstAliasIndex = if (output.isEmpty()) 0 else 1
    if (output.isNotEmpty()) {
        val link = output.last().distanceTo(points.first(), metric)
        require(link <= 3.0) {
            "$label is not a canonical shared coordinate: gap=${link}m"
        }
    }
    points.drop(firstAliasIndex).forEach { point ->
        if (output.lastOrNull() != point) {
            output += point
        }
    }
}
