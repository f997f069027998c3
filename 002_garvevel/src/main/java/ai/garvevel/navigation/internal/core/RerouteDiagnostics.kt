/*
 * Turns one reroute attempt's raw diagnostics fragment (a JSON string that may be missing or
 * malformed), the callback status and any caught exception into one diagnostics document, returned
 * as a JSON string. buildDiagnosticsJson parses the fragment once and pulls out the request
 * context, the native snapshot, the candidate and the matrix data. It then records which evidence
 * is missing and assembles sections for runtime input, execution, payloads, failure and timing.
 * buildSpatialEvidence turns the coordinates it finds into GeoJSON point features through
 * buildFeature. The toLatLon and copyJsonObject helpers check coordinates and make detached copies
 * so the input objects are never changed.
 */
package ai.garvevel.navigation.internal.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so each call builds its output only from its arguments and the current clock.
 */
object RerouteDiagnostics {
    /**
     * Every lookup uses opt* calls with null fallbacks, so any subset of the fragment still yields
     * a full document; absent values become JSONObject.NULL and gaps are listed under
     * evidence_completeness.
     */
    fun buildDiagnosticsJson(
        requestId: String,
        statusName: String,
        rootJson: String?,
        exception: Exception?
    ): String {
        // A malformed fragment is treated the same as a missing one (root is null); the
        // missing-fields check further down reports that case as /source/diagnostics_fragment.
        val root = rootJson?.let { runCatching { JSONObject(it) }.getOrNull() }
        val requestContext = root?.optJSONObject("request_context") ?: JSONObject()
        val sdkCandidatePlan = requestContext.optJSONObject("original_route_context")
        val nativeSnapshot = root?.optJSONObject("native_snapshot")
        // The candidate the native side recorded takes precedence; the SDK plan's candidate is
        // used only when the snapshot has none.
        val candidate = nativeSnapshot?.optJSONObject("requested_candidate")
            ?: sdkCandidatePlan?.optJSONObject("candidate")
        val connectionCandidates = nativeSnapshot?.optJSONArray("connection_candidates") ?: JSONArray()
        val matrixCells = nativeSnapshot?.optJSONArray("matrix_cells") ?: JSONArray()
        val selectedConnection = nativeSnapshot?.optJSONObject("selected_connection")
        val rerouteEvidence = root?.optJSONObject("reroute_evidence")
        val diagnostics = root?.optJSONObject("execution_diagnostics")
        // Full replacement changes several outputs below: execution_path, route_reached,
        // merge_reached and the full_replacement_route and initial_navigation_response payloads.
        val isFullReplacement = diagnostics?.optString("attempt_kind") == "full_remaining_route"
        val nativeError = root?.optJSONObject("native_error")
        // A failure object is built only when the fragment carries native_error; otherwise failure
        // stays null and the reason fields fall back to the exception.
        val failure = nativeError?.let { wrapper ->
            val bridgeCode = wrapper.opt("error_code")
            val errorJson = wrapper.optJSONObject("error_json")
            val envelope = errorJson?.let {
                RerouteErrorParser.parseRerouteError(it.toString())
            }
            // Copying the details means later reads and the output never share the parser's
            // object.
            val details = envelope?.opaqueDetails?.copyJsonObject() ?: JSONObject()
            val phases = details.optJSONObject("phase_timeline")?.optJSONArray("phases")
            // Picks the last entry of the phase list; with an empty list the index is -1,
            // optJSONObject returns null and last_completed_phase becomes JSON null.
            val lastPhase = phases?.optJSONObject(phases.length() - 1)
                ?.optString("phase")
                ?.takeIf(String::isNotBlank)
            // With no parsable envelope, error_code falls back to the malformed-envelope marker
            // and termination_cause to "ordinary", so the failure always has both fields.
            JSONObject()
                .put("source_domain", "NATIVE".lowercase(Locale.ROOT))
                .put("termination_cause", envelope?.terminationCause?.name?.lowercase() ?: "ordinary")
                .put("error_code", envelope?.errorCode ?: "malformed_native_reroute_error_envelope")
                .put("bridge_numeric_code", bridgeCode ?: JSONObject.NULL)
                .put("details", details)
                .put("last_completed_phase", lastPhase ?: JSONObject.NULL)
                .put("candidate_id", candidate?.opt("candidate_id") ?: JSONObject.NULL)
                .put("request_id", requestId)
        }
        // A blank or absent mode becomes null, which is written as JSON null in reroute_mode and
        // execution_path.
        val rerouteMode = requestContext.optString("reroute_mode").takeIf(String::isNotBlank)
        val matrixIds = JSONArray()
        // Candidates with a blank or missing id are skipped here, so this list holds only named
        // ids.
        for (i in 0 until connectionCandidates.length()) {
            connectionCandidates.optJSONObject(i)
                ?.optString("connection_candidate_id")
                ?.takeIf(String::isNotBlank)
                ?.let(matrixIds::put)
        }
        // Availability is "recorded" once either ids or cells exist; for example, two named
        // candidates and zero cells still count as recorded.
        val matrixJson = JSONObject()
            .put(
                "availability",
                if (matrixIds.length() > 0 || matrixCells.length() > 0) "recorded" else "not_recorded"
            )
            .put("producer", "native")
            .put("source_stage", "native_matrix")
            .put("connection_candidate_ids", matrixIds)
            .put("cells", JSONArray(matrixCells.toString()))
            .put(
                "selected_connection_candidate_id",
                selectedConnection?.optString("connection_candidate_id")?.takeIf(String::isNotBlank)
                    ?: JSONObject.NULL
            )

        // Each entry is a JSON-pointer-style path into the output document that a viewer would
        // need but that could not be filled.
        val missingFields = JSONArray()
        // A position counts as missing when it is absent or when its coordinates fail the toLatLon
        // range check.
        if (requestContext.optJSONObject("current_position")?.toLatLon() == null) {
            missingFields.put("/runtime_input/current")
        }
        if (requestContext.optJSONObject("last_on_route_position")?.toLatLon() == null) {
            missingFields.put("/runtime_input/last_on_route")
        }
        if (root == null) {
            missingFields.put("/source/diagnostics_fragment")
        }
        // The rejoin-specific checks apply only to a successful rejoin_candidate reroute; failed
        // or other-mode attempts are not expected to have this evidence.
        val callbackSucceeded = statusName == "success"
        if (callbackSucceeded && requestContext.optString("reroute_mode") == "rejoin_candidate") {
            if (candidate == null) missingFields.put("/diagnostics/requested_candidate")
            // The corridor geometry supplies spatial feature B; the same path is read in
            // buildSpatialEvidence, so the two must stay in sync.
            val geometry = requestContext.optJSONObject("original_route_context")
                ?.optJSONObject("corridor_window")
                ?.optJSONObject("leg")
                ?.optString("geometry")
                .orEmpty()
            if (geometry.decodeGeometry().isEmpty()) {
                missingFields.put("/spatial_evidence/features[id=B]")
            }
            if (connectionCandidates.length() == 0) {
                missingFields.put("/diagnostics/matrix/connection_candidate_ids")
            }
            if (matrixCells.length() == 0) missingFields.put("/diagnostics/matrix/cells")
            if (selectedConnection == null) missingFields.put("/spatial_evidence/features[id=C]")
            // has() is true even when the key holds JSON null, so a present-but-null payload is
            // not reported as missing.
            if (root == null || !root.has("reroute_prefix_leg")) {
                missingFields.put("/route_payloads/reroute_prefix_leg")
            }
            if (root == null || !root.has("merged_route")) {
                missingFields.put("/route_payloads/merged_route")
            }
            if (root?.optJSONObject("guidance") == null) missingFields.put("/guidance")
        }

        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the UTC
        // zone together with the literal 'Z' gives ISO-8601 UTC timestamps.
        val currentTimeMillis = System.currentTimeMillis()
        val generatedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }.format(Date(currentTimeMillis))

        // reason_code prefers the native error_code, then the exception's simple class name; for
        // example, a lone IllegalStateException("x") gives reason_code "IllegalStateException" and
        // reason_detail "x". phase_timeline is taken from the reroute evidence, then the snapshot,
        // then the failure details, else an empty array. visualization_complete is true only when
        // missingFields is empty.
        return JSONObject()
            .put("schema_name", "offline-reroute-diagnostics")
            .put("schema_version", "1.2.0")
            .put("generated_at", generatedAt)
            .put("request_id", requestId)
            .put("operation", "reroute")
            .put("status", statusName)
            .put(
                "runtime_input",
                JSONObject()
                    .put("current", requestContext.optJSONObject("current_position")?.copyJsonObject() ?: JSONObject.NULL)
                    .put(
                        "last_on_route",
                        requestContext.optJSONObject("last_on_route_position")?.copyJsonObject()
                            ?: JSONObject.NULL
                    )
                    .put("active_leg_index", requestContext.opt("active_leg_index") ?: JSONObject.NULL)
                    .put("session_generation", requestContext.opt("session_generation") ?: JSONObject.NULL)
            )
            .put(
                "execution",
                JSONObject()
                    .put("reroute_reached", true)
                    .put("reroute_mode", rerouteMode ?: JSONObject.NULL)
                    .put(
                        "execution_path",
                        if (isFullReplacement) "full_replacement" else (rerouteMode ?: JSONObject.NULL)
                    )
                    .put("matrix_reached", connectionCandidates.length() > 0 || matrixCells.length() > 0)
                    .put(
                        "route_reached",
                        isFullReplacement || (root != null && root.has("reroute_prefix_leg"))
                    )
                    .put(
                        "merge_reached",
                        !isFullReplacement && root != null &&
                            root.optString("validation_stage").contains("sdk_merge")
                    )
                    .put("callback_status", statusName)
                    .put("attempt_kind", diagnostics?.opt("attempt_kind") ?: JSONObject.NULL)
                    .put("normal_call_count", diagnostics?.opt("normal_call_count") ?: JSONObject.NULL)
                    .put("fallback_call_count", diagnostics?.opt("fallback_call_count") ?: JSONObject.NULL)
                    .put(
                        "full_replacement_call_count",
                        diagnostics?.opt("full_replacement_call_count") ?: JSONObject.NULL
                    )
                    .put(
                        "candidate_rejection_reason",
                        diagnostics?.opt("candidate_rejection_reason") ?: JSONObject.NULL
                    )
                    .put(
                        "reason_code",
                        failure?.opt("error_code") ?: (exception?.javaClass?.simpleName ?: JSONObject.NULL)
                    )
                    .put(
                        "reason_detail",
                        failure?.optJSONObject("details") ?: exception?.message ?: JSONObject.NULL
                    )
            )
            .put(
                "spatial_evidence",
                buildSpatialEvidence(requestId, requestContext, candidate, connectionCandidates, selectedConnection)
            )
            .put(
                "route_payloads",
                JSONObject()
                    .put("base_route", root?.opt("base_route") ?: JSONObject.NULL)
                    .put("reroute_prefix_leg", root?.opt("reroute_prefix_leg") ?: JSONObject.NULL)
                    .put("merged_route", root?.opt("merged_route") ?: JSONObject.NULL)
                    .put(
                        "full_replacement_route",
                        if (isFullReplacement) root?.opt("merged_route") ?: JSONObject.NULL else JSONObject.NULL
                    )
                    .put(
                        "initial_navigation_response",
                        if (isFullReplacement) root?.opt("navigation_response") ?: JSONObject.NULL else JSONObject.NULL
                    )
            )
            .put("guidance", root?.optJSONObject("guidance") ?: JSONObject().put("availability", "not_recorded"))
            .put(
                "diagnostics",
                JSONObject()
                    .put("candidate_plan", root?.opt("candidate_plan") ?: JSONObject.NULL)
                    .put("requested_candidate", candidate?.copyJsonObject() ?: JSONObject.NULL)
                    .put("native", nativeSnapshot?.copyJsonObject() ?: JSONObject.NULL)
                    .put("failure", failure ?: JSONObject.NULL)
                    .put("matrix", matrixJson)
                    .put("continuity_proof", rerouteEvidence?.opt("continuity_proof") ?: JSONObject.NULL)
                    .put("merge", root?.opt("merge_diagnostics") ?: JSONObject.NULL)
                    .put("reroute_evidence", rerouteEvidence?.copyJsonObject() ?: JSONObject.NULL)
            )
            .put(
                "phase_timeline",
                rerouteEvidence?.opt("phase_timeline")
                    ?: nativeSnapshot?.opt("phase_timeline")
                    ?: failure?.optJSONObject("details")?.opt("phase_timeline")
                    ?: JSONArray()
            )
            .put(
                "performance",
                JSONObject()
                    .put("stage_timing", nativeSnapshot?.opt("stage_timing") ?: JSONObject.NULL)
                    .put("stage_memory", nativeSnapshot?.opt("stage_memory") ?: JSONObject.NULL)
            )
            .put(
                "evidence_completeness",
                JSONObject()
                    .put("visualization_complete", missingFields.length() == 0)
                    .put("missing_fields", missingFields)
                    .put("not_applicable_fields", JSONArray())
                    .put("derived_fields", JSONArray())
                    .put("warnings", JSONArray())
            )
            .toString()
    }

    /**
     * Collects point features in a fixed order (O, L, B, F, D, one per connection candidate, then
     * C) into a GeoJSON FeatureCollection. Any point without a valid coordinate is dropped
     * silently, because buildFeature returns null and only non-null results are appended.
     */
    fun buildSpatialEvidence(
        requestId: String,
        requestContext: JSONObject,
        candidate: JSONObject?,
        connectionCandidates: JSONArray,
        selectedConnection: JSONObject?
    ): JSONObject {
        val features = JSONArray()
        requestContext.optJSONObject("current_position")?.let {
            buildFeature(it, requestId, "O", "O", "REROUTE_INPUT", "reroute_prepare", "/request_context/current_position", null)
        }?.let(features::put)
        requestContext.optJSONObject("last_on_route_position")?.let {
            buildFeature(it, requestId, "L", "L", "REROUTE_INPUT", "reroute_prepare", "/request_context/last_on_route_position", null)
        }?.let(features::put)
        val encoded = requestContext.optJSONObject("original_route_context")
            ?.optJSONObject("corridor_window")
            ?.optJSONObject("leg")
            ?.optString("geometry")
            ?.takeIf(String::isNotBlank)
        // Only the first decoded point of the corridor leg is used, as feature B.
        val firstRouteA = encoded?.decodeGeometry()?.firstOrNull()
        if (firstRouteA != null) {
            buildFeature(
                JSONObject().put("lat", firstRouteA.latitude).put("lon", firstRouteA.longitude),
                requestId,
                "B",
                "B",
                "REJOIN_CONTEXT",
                "reroute_prepare",
                "/request_context/original_route_context/corridor_window/leg/geometry",
                null
            )?.let(features::put)
        }
        requestContext.optJSONObject("original_route_context")
            ?.optJSONObject("continuity_requirement")
            ?.optJSONObject("reference_start_coordinate")
            ?.let {
                buildFeature(it, requestId, "F", "F", "REJOIN_CONTEXT", "reroute_prepare",
                    "/request_context/original_route_context/continuity_requirement/reference_start_coordinate", null)
            }
            ?.let(features::put)
        // The rejoin point's own coordinate is preferred, with the candidate's top-level
        // coordinate as the fallback; the whole candidate is merged into the feature's properties.
        candidate?.let { rerouteCandidate ->
            val candidatePointer =
                if (rerouteCandidate === requestContext.optJSONObject("original_route_context")?.optJSONObject("candidate")) {
                    "/request_context/original_route_context/candidate"
                } else {
                    "/native_snapshot/requested_candidate"
                }
            val rejoinCoordinate = rerouteCandidate.optJSONObject("rejoin_point")?.optJSONObject("coordinate")
            val coordinate = rejoinCoordinate
                ?: rerouteCandidate.optJSONObject("coordinate")
            val coordinatePointer =
                if (rejoinCoordinate != null) "$candidatePointer/rejoin_point/coordinate" else "$candidatePointer/coordinate"
            coordinate?.let {
                buildFeature(it, requestId, "D", "D", "REQUESTED_REJOIN", "reroute_prepare",
                    coordinatePointer, rerouteCandidate)
            }?.let(features::put)
        }
        // When no connection is selected, selectedId is null and no candidate is marked selected,
        // since every id compared here is non-null.
        val selectedId = selectedConnection?.optString("connection_candidate_id")
        for (i in 0 until connectionCandidates.length()) {
            val connection = connectionCandidates.optJSONObject(i) ?: continue
            // Unnamed candidates get the id "connection-<index>"; this fallback is never blank, so
            // it cannot match a blank selected id.
            val id = connection.optString("connection_candidate_id").takeIf(String::isNotBlank)
                ?: "connection-$i"
            // The copy keeps the added "selected" flags out of the native snapshot, which is
            // copied into diagnostics.native after this method returns.
            val properties = connection.copyJsonObject()?.apply {
                val selected = id == selectedId
                put("selected", selected)
                if (selected) put("selected_feature_id", "C")
            }
            buildFeature(connection, requestId, "connection:$id", "MATRIX_CANDIDATE",
                "MATRIX_REJOIN_POINTS", "native_matrix", "/native_snapshot/connection_candidates/$i", properties)
                ?.let(features::put)
        }
        // Feature C repeats the selected point on its own layer, with the full selection object as
        // extra properties.
        selectedConnection?.let {
            buildFeature(it, requestId, "C", "C", "SELECTED_CONNECTION_POINT",
                "native_connection_selection", "/native_snapshot/selected_connection", it)
        }?.let(features::put)
        return JSONObject().put("type", "FeatureCollection").put("features", features)
    }

    /**
     * Returns null when the coordinate fails toLatLon, and callers rely on that to skip the point.
     * producer is chosen by pointer prefix: paths under /native_snapshot give "native", all others
     * "sdk".
     */
    fun buildFeature(
        coordinate: JSONObject,
        requestId: String,
        id: String,
        role: String,
        layerId: String,
        sourceStage: String,
        sourceJsonPointer: String,
        extraProperties: JSONObject?
    ): JSONObject? {
        val latLon = coordinate.toLatLon() ?: return null
        val properties = JSONObject()
            .put("id", id)
            .put("role", role)
            .put("layer_id", layerId)
            .put("availability", "recorded")
            .put(
                "producer",
                if (sourceJsonPointer.startsWith("/native_snapshot")) "native" else "sdk"
            )
            .put("source_stage", sourceStage)
            .put("source_json_pointer", sourceJsonPointer)
            .put("request_id", requestId)
        // Extra keys are added only when absent, so core properties such as id, role and
        // source_json_pointer can never be overwritten by input data.
        extraProperties?.let { extra ->
            extra.keys().forEach { key ->
                if (!properties.has(key)) properties.put(key, extra.opt(key))
            }
        }
        // GeoJSON point coordinates are ordered longitude, latitude
        return JSONObject()
            .put("type", "Feature")
            .put("id", id)
            .put("geometry", JSONObject()
                .put("type", "Point")
                .put("coordinates", JSONArray().put(latLon.longitude).put(latLon.latitude)))
            .put("properties", properties)
    }

    /**
     * Copies deeply by writing to a string and parsing it back; returns null if the reparse
     * throws.
     */
    fun JSONObject.copyJsonObject(): JSONObject? = runCatching { JSONObject(toString()) }.getOrNull()

    /**
     * Accepts lat/lon or latitude/longitude, checking the short names first: if "lat" is present
     * but not numeric, the result is null even when "latitude" holds a valid value.
     */
    fun JSONObject.toLatLon(): LatLon? {
        val lat = when {
            has("lat") -> optDouble("lat", Double.NaN)
            has("latitude") -> optDouble("latitude", Double.NaN)
            else -> Double.NaN
        }
        val lon = when {
            has("lon") -> optDouble("lon", Double.NaN)
            has("longitude") -> optDouble("longitude", Double.NaN)
            else -> Double.NaN
        }
        // A missing or non-numeric value becomes NaN, and NaN fails both range checks, so it
        // yields null; for example, lat 95 or lon -181 also yields null, while the bounds ±90 and
        // ±180 are accepted.
        return if (lat in -90.0..90.0 && lon in -180.0..180.0) LatLon(lat, lon) else null
    }
}
