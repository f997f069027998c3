/*
 * Validates a reroute JSON response against the locally held rejoin candidate, throwing
 * IllegalArgumentException (from require or explicit throws) on any mismatch. Field-set constants
 * describe exactly which keys each object may carry. checkFieldSet and requireFieldSet enforce
 * those keys before the typed getters read values. parseRejoinCandidate checks the echoed
 * candidate's shape, canonical id and agreement with the local candidate. parseStepSourceMappings
 * checks that the step mappings fit that candidate's kind. The getters and toInt reject wrong JSON
 * types, non-finite numbers and non-integral ints, so callers receive only finite, well-typed
 * values.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.navigation.core.offline.GeometryMetric
import ai.garvevel.navigation.core.offline.RejoinCandidateKind
import ai.garvevel.navigation.core.offline.RejoinTargetRole
import ai.garvevel.navigation.core.offline.StepMappingKind
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object RerouteResponseValidator {
    /**
     * Exact top-level key set of a reroute response, usable as the required set for checkFieldSet
     * or requireFieldSet.
     */
    val rerouteTopLevelFields: Set<String> =
        setOf(
            "reroute_contract_version",
            "request_id",
            "session_generation",
            "route_result_kind",
            "guidance_config_fingerprint",
            "reroute_evidence",
        )

    /**
     * Full key set of a candidate echo. parseRejoinCandidate removes target_step_offset_m for
     * ordinary candidates, and removes predecessor_step_index for prefix candidates and for
     * ordinary candidates without a predecessor.
     */
    val candidateFields: Set<String> =
        setOf(
            "candidate_id",
            "candidate_kind",
            "target_role",
            "search_expansion_index",
            "rejoin_point",
            "target_step_index",
            "predecessor_step_index",
            "target_step_offset_m",
        )

    /**
     * Key set of a result that keeps its candidate; unlike rejectionResultFields it carries
     * step_source_mappings and continuity_proof instead of candidate_rejection.
     */
    val continuityResultFields: Set<String> =
        setOf(
            "active_leg_index",
            "candidate",
            "step_source_mappings",
            "continuity_proof",
            "passthrough_leg_indices",
            "phase_timeline",
        )

    /**
     * Key set of a result that rejects the candidate, carrying candidate_rejection in place of the
     * mappings and proof.
     */
    val rejectionResultFields: Set<String> =
        setOf(
            "active_leg_index",
            "candidate",
            "candidate_rejection",
            "passthrough_leg_indices",
            "phase_timeline",
        )

    /**
     * Parses each mapping with an exact key set, then checks the whole list against the
     * candidate's kind; any failure throws rather than returning a partial list.
     */
    fun parseStepSourceMappings(
        steps: JSONArray,
        candidate: RejoinCandidate,
    ): List<StepSourceMapping> {
        val fields = setOf(
            "source_step_index",
            "output_step_index",
            "mapping_kind",
            "source_geometry_from_m",
            "source_geometry_to_m",
            "output_geometry_from_m",
            "output_geometry_to_m",
        )
        val parsed = ArrayList<StepSourceMapping>(steps.length())
        for (i in 0 until steps.length()) {
            val mapping = steps.get(i)
            // Non-object entries fail here, so a JSON null or a number inside the array is
            // rejected.
            require(mapping is JSONObject)
            requireFieldSet(mapping, fields, "step_source_mappings[$i]")
            val step = StepSourceMapping(
                sourceStepIndex = toInt(mapping.get("source_step_index"), "source_step_index"),
                outputStepIndex = toInt(mapping.get("output_step_index"), "output_step_index"),
                mappingKind = StepMappingKind.parseStepMappingKind(getString(mapping, "mapping_kind")),
                sourceGeometryFromM = getDouble(mapping, "source_geometry_from_m"),
                sourceGeometryToM = getDouble(mapping, "source_geometry_to_m"),
                outputGeometryFromM = getDouble(mapping, "output_geometry_from_m"),
                outputGeometryToM = getDouble(mapping, "output_geometry_to_m"),
            )
            // Indices must be non-negative, source ranges must start at or after zero, and both
            // ranges need positive length; for example, from 10.0 to 10.0 fails.
            require(step.sourceStepIndex >= 0 && step.outputStepIndex >= 0)
            require(
                step.sourceGeometryFromM >= 0.0 &&
                    step.sourceGeometryToM > step.sourceGeometryFromM
            )
            require(step.outputGeometryToM > step.outputGeometryFromM)
            parsed += step
        }
        when (candidate.kind) {
            RejoinCandidateKind.ORDINARY_COMPLETE -> {
                // Example: predecessor 4 and target 5 give expected [4, 5], so there must be
                // exactly two COMPLETE mappings, with sources in that order, written to two
                // different output steps. With no predecessor, one mapping for the target step is
                // required.
                val expected = listOfNotNull(candidate.predecessorStepIndex, candidate.targetStepIndex)
                require(parsed.size == expected.size)
                require(parsed.all { it.mappingKind == StepMappingKind.COMPLETE })
                require(parsed.map { it.sourceStepIndex } == expected)
                require(parsed.map { it.outputStepIndex }.distinct().size == expected.size)
            }
            RejoinCandidateKind.INITIAL_LEG_PREFIX -> {
                // A prefix candidate maps only its target step, as a single PREFIX mapping.
                require(parsed.size == 1)
                val prefix = parsed.single()
                require(prefix.mappingKind == StepMappingKind.PREFIX)
                require(prefix.sourceStepIndex == candidate.targetStepIndex)
            }
        }
        return parsed
    }

    /**
     * Fails when a required key is absent or when any key lies outside required and optional; an
     * empty object passes only when required is empty.
     */
    fun checkFieldSet(
        obj: JSONObject,
        required: Set<String>,
        optional: Set<String>,
        description: String,
    ) {
        val actual = obj.keys().asSequence().toSet()
        val accepted = actual.all { it in required || it in optional }
        if (!actual.containsAll(required) || (actual.isNotEmpty() && !accepted)) {
            throw IllegalArgumentException(
                "$description field set mismatch: required=$required optional=$optional actual=$actual",
            )
        }
    }

    fun requireFieldSet(obj: JSONObject, required: Set<String>, description: String) {
        checkFieldSet(obj, required, emptySet(), description)
    }

    fun getString(obj: JSONObject, name: String): String {
        // JSONObject.get throws JSONException for a missing key, so in every getter an absent
        // field fails before the type check.
        val value = obj.get(name)
        if (value is String) return value
        throw IllegalArgumentException("$name must be a string")
    }

    fun getObject(obj: JSONObject, name: String): JSONObject {
        val value = obj.get(name)
        if (value is JSONObject) return value
        throw IllegalArgumentException("$name must be an object")
    }

    fun getArray(obj: JSONObject, name: String): JSONArray {
        val value = obj.get(name)
        if (value is JSONArray) return value
        throw IllegalArgumentException("$name must be an array")
    }

    fun getBoolean(obj: JSONObject, name: String): Boolean {
        val value = obj.get(name)
        if (value is Boolean) return value
        throw IllegalArgumentException("$name must be a boolean")
    }

    fun getDouble(obj: JSONObject, name: String): Double {
        val value = obj.get(name)
        // Accepts any JSON number, integral or not, but rejects NaN and infinities.
        require(value is Number)
        val number = value.toDouble()
        require(number.isFinite())
        return number
    }

    /**
     * Errors from this path name the bracketed index, for example [2].
     */
    fun getIntAt(array: JSONArray, index: Int): Int =
        toInt(array.get(index), "[$index]")

    fun toInt(value: Any, name: String): Int {
        if (value !is Number) throw IllegalArgumentException("$name must be a number")
        val number = value.toDouble()
        // Accepts only whole numbers in Int range: 7 and 7.0 pass, while 7.5 fails, as does 3e9.
        require(number.isFinite() && number % 1.0 == 0.0 && number >= Int.MIN_VALUE && number <= Int.MAX_VALUE)
        return number.toInt()
    }

    fun parseCoordinate(obj: JSONObject): LatLon {
        requireFieldSet(obj, setOf("lat", "lon"), "coordinate")
        val lat = getDouble(obj, "lat")
        val lon = getDouble(obj, "lon")
        // Rejects out-of-range degrees and any point lying within 1e-6 degrees of zero on both
        // latitude and longitude.
        require(abs(lat) <= 90.0 && abs(lon) <= 180.0 && !(abs(lat) < 1e-6 && abs(lon) < 1e-6))
        return LatLon(lat, lon)
    }

    /**
     * Checks the echoed candidate in three passes: exact shape, then canonical identity, then
     * agreement with the local candidate plus kind-specific rules.
     */
    fun parseRejoinCandidate(
        candidateJson: JSONObject,
        candidate: RejoinCandidate,
        geometryMetric: GeometryMetric,
    ): CandidateEcho {
        // The allowed keys come from the local candidate's kind, not the echoed one; a differing
        // echoed kind is caught later by the kind comparison.
        val expected = when (candidate.kind) {
            RejoinCandidateKind.ORDINARY_COMPLETE ->
                candidateFields - setOf("target_step_offset_m") -
                    (if (candidate.predecessorStepIndex == null) setOf("predecessor_step_index") else emptySet())
            RejoinCandidateKind.INITIAL_LEG_PREFIX ->
                candidateFields - setOf("predecessor_step_index")
        }
        requireFieldSet(candidateJson, expected, "candidate echo")
        val kind = RejoinCandidateKind.fromValue(getString(candidateJson, "candidate_kind"))
        val point = getObject(candidateJson, "rejoin_point")
        requireFieldSet(point, setOf("coordinate", "active_leg_along_m"), "rejoin_point")
        val pointCoordinate = parseCoordinate(getObject(point, "coordinate"))
        val echo = CandidateEcho(
            candidateId = getString(candidateJson, "candidate_id"),
            candidateKind = kind,
            searchExpansionIndex = toInt(candidateJson.get("search_expansion_index"), "search_expansion_index"),
            rejoinCoordinate = pointCoordinate,
            rejoinAlongM = getDouble(point, "active_leg_along_m"),
            targetStepIndex = toInt(candidateJson.get("target_step_index"), "target_step_index"),
            predecessorStepIndex = if (candidateJson.has("predecessor_step_index")) toInt(candidateJson.get("predecessor_step_index"), "predecessor_step_index") else null,
            targetStepOffsetM = if (candidateJson.has("target_step_offset_m")) getDouble(candidateJson, "target_step_offset_m") else null,
            targetRole = RejoinTargetRole.parseTargetRole(getString(candidateJson, "target_role")),
        )
        // The echoed id must equal the fingerprint recomputed from the echoed fields, so an id
        // that does not follow from those fields fails even if it matches the local id.
        require(
            echo.candidateId ==
                computeFingerprint(
                    echo.candidateKind,
                    echo.searchExpansionIndex,
                    echo.rejoinAlongM,
                    echo.rejoinCoordinate,
                    echo.targetStepIndex,
                    echo.predecessorStepIndex,
                    echo.targetStepOffsetM,
                    echo.targetRole,
                )
        ) { "candidate echo identity is not canonical" }
        require(echo.candidateId == candidate.candidateId)
        require(echo.candidateKind == candidate.kind)
        require(echo.searchExpansionIndex == candidate.searchExpansionIndex)
        // Along-track position must agree within 0.001, and the coordinate must lie within 3.0 as
        // measured by haversineDistance with the given metric.
        require(abs(echo.rejoinAlongM - candidate.rejoinAlongM) < 0.001)
        require(
            haversineDistance(
                echo.rejoinCoordinate.toLatLng(),
                candidate.rejoinCoordinate.toLatLng(),
                geometryMetric,
            ) <= 3.0
        )
        require(echo.targetStepIndex == candidate.targetStepIndex)
        require(echo.predecessorStepIndex == candidate.predecessorStepIndex)
        // Offset presence must match on both sides, and when both offsets exist they must agree
        // within 0.001.
        require((echo.targetStepOffsetM == null) == (candidate.targetStepOffsetM == null))
        echo.targetStepOffsetM?.let { offset ->
            candidate.targetStepOffsetM?.let { require(abs(offset - it) < 0.001) }
        }
        require(echo.targetRole == candidate.targetRole)
        when (echo.candidateKind) {
            RejoinCandidateKind.INITIAL_LEG_PREFIX -> {
                // For prefix candidates, target step 0 and the LEG_INITIAL role must go together:
                // step 0 with ORDINARY fails, as does step 2 with LEG_INITIAL.
                require((echo.targetStepIndex == 0) == (echo.targetRole == RejoinTargetRole.LEG_INITIAL))
            }
            RejoinCandidateKind.ORDINARY_COMPLETE -> {
                require(echo.targetRole == RejoinTargetRole.ORDINARY)
                val predecessor = echo.predecessorStepIndex
                // Ordinary candidates need the step just before the target as predecessor; for
                // example, target 5 requires predecessor 4.
                require(predecessor != null && predecessor == echo.targetStepIndex - 1)
            }
        }
        return echo
    }

    /**
     * Converts to LatLng2 so coordinates can be passed to haversineDistance.
     */
    fun LatLon.toLatLng(): LatLng2 =
        LatLng2(latitude, longitude)
}
