/*
 * Produces the JSON request strings sent to native routing. Each builder assembles an org.json
 * JSONObject from its arguments, turns every Location or ShapePoint into JSON through toJson, and
 * returns the object's string form. The route, trace, optimized and locate builders write their
 * fields directly, and locate adds clamped per-location search limits. The two internal reroute
 * builders do no JSON work themselves and hand every argument on to RerouteBoundarySerializer.
 */
package ai.garvevel.navigation.core.offline.models

import ai.garvevel.navigation.core.offline.PreparedLegEndFallbackContext
import ai.garvevel.navigation.core.offline.PreparedRerouteContext
import ai.garvevel.navigation.core.offline.RerouteBoundarySerializer
import ai.garvevel.navigation.core.offline.bamboo.BambooGuidanceConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds JSON request bodies for native routing. [ShapePoint] is the point type used by the
 * trace-route / trace-attributes requests.
 */
object RequestBuilder {
    /** Builds a route request. */
    fun routeRequest(
        locations: List<Location>,
        costing: String = "auto",
        units: String = "kilometers",
        language: String = "en-US",
        directionsType: String = "instructions",
    ): String = JSONObject().apply {
        // The array keeps the list's order. An empty list yields an empty array rather than an
        // error.
        put("locations", JSONArray(locations.map { it.toJson() }))
        put("costing", costing)
        // Units and language sit inside a nested directions_options object, while directions_type
        // stays at the top level.
        put("directions_options", JSONObject().apply {
            put("units", units)
            // The language default here is the region tag "en-US", unlike the bare "en" that
            // BambooOptionsMapper uses.
            put("language", language)
        })
        put("directions_type", directionsType)
    }.toString()

    /**
     * Builds a trace-route request from explicit shape points.
     */
    fun traceRouteRequest(
        shape: List<ShapePoint>,
        costing: String = "auto",
        shapeMatch: String = "walk_or_snap",
    ): String = JSONObject().apply {
        // Shape points are written in list order, and nothing here filters or deduplicates them.
        put("shape", JSONArray(shape.map { it.toJson() }))
        put(
            "costing",
            costing,
        )
        // shapeMatch is written exactly as given, with no check against known modes.
        put("shape_match", shapeMatch)
    }.toString()


    /**
     * For the same arguments this produces exactly the same body as traceRouteRequest.
     */
    fun traceAttributesRequest(
        shape: List<ShapePoint>,
        costing: String = "auto",
        shapeMatch: String = "walk_or_snap",
    ): String = JSONObject().apply {
        put("shape", JSONArray(shape.map { it.toJson() }))
        put("costing", costing)
        put("shape_match", shapeMatch)
    }.toString()

    /** Optimized route (TSP / multi-stop). */
    fun optimizedRouteRequest(locations: List<Location>, costing: String = "auto"): String =
        JSONObject().apply {
            // The body carries only locations and costing, with no units or directions options.
            put("locations", JSONArray(locations.map { it.toJson() }))
            put("costing", costing)
        }.toString()

    /**
     * Builds a `locate` request body.
     *
     * When given, the radius (clamped to 50..5000 m), the search cutoff (clamped to
     * 50..500000 m) and the minimum reachability (at least 1) are added to every location.
     */
    fun locateRequest(
        locations: List<Location>,
        costing: String = "auto",
        locationRadiusM: Int? = null,
        searchCutoffM: Int? = null,
        minimumReachability: Int? = null,
    ): String = JSONObject().apply {
        // The radius is clamped once and shared by every location. For example, 20 becomes 50 and
        // 8000 becomes 5000, while null leaves radius unset.
        val globalRadius = locationRadiusM?.coerceIn(50, 5000)

        put(
            "locations",
            JSONArray(
                locations.map { loc ->
                    val obj = loc.toJson()
                    if (globalRadius != null) {
                        obj.put("radius", globalRadius)
                    }
                    if (searchCutoffM != null) {
                        // The cutoff is clamped per location to 50..500000 m, so 10 is sent as 50
                        // and 1_000_000 as 500000.
                        obj.put("search_cutoff", searchCutoffM.coerceIn(50, 500_000))
                    }
                    if (minimumReachability != null) {
                        // A value of 0 or below becomes 1; for example, -3 is sent as 1.
                        obj.put("minimum_reachability", minimumReachability.coerceAtLeast(1))
                    }
                    // The object from toJson is returned with the extra keys added. put replaces
                    // any key of the same name that toJson already wrote.
                    obj
                },
            ),
        )
        put("costing", costing)
    }.toString()

    /**
     * Internal helper: serialize the reroute JSON.
     */
    internal fun rerouteToOriginalRouteRequest(
        currentPosition: ShapePoint,
        lastOnRoutePosition: ShapePoint,
        preparedContext: PreparedRerouteContext,
        guidanceConfig: BambooGuidanceConfig = BambooGuidanceConfig(),
        costing: String = "auto",
        costingOptions: JSONObject? = null,
        filters: JSONObject? = null,
        windowBackwardM: Int = 3000,
        windowForwardM: Int = 5000,
        maxCandidates: Int = 64,
        sampleLongSegmentStepM: Int = 200,
        sampleMidSegmentMinM: Int = 50,
        sampleMidSegmentMaxM: Int = 400,
        maxFrontExtensionM: Int = 400,
        allowDestinationFallback: Boolean = false,
        allowLegEndFallback: Boolean = true,
        allowRecoverableD: Boolean = true,
        legEndFallbackMaxDistanceM: Double = 10_000.0,
        rerouteAlgorithm: String = "timedistance_matrix",
        matrixLocations: Int = 5,
        candidateSelectionStrategy: String? = null,
        stopAfterFirstSuccessfulRoute: Boolean = true,
        routeAttemptLimit: Int = 3,
        deadlineRemainingMs: Long = 30_000L,
    ): String {
        // Every argument passes unchanged to RerouteBoundarySerializer.reroutePayload. The
        // defaults here are the same values RerouteRequestJsonOmit.stripDefaults treats as
        // defaults, so keep the two in step when changing either.
        return RerouteBoundarySerializer.reroutePayload(
            currentPosition = currentPosition,
            lastOnRoutePosition = lastOnRoutePosition,
            preparedContext = preparedContext,
            guidanceConfig = guidanceConfig,
            costing = costing,
            costingOptions = costingOptions,
            filters = filters,
            windowBackwardM = windowBackwardM,
            windowForwardM = windowForwardM,
            maxCandidates = maxCandidates,
            sampleLongSegmentStepM = sampleLongSegmentStepM,
            sampleMidSegmentMinM = sampleMidSegmentMinM,
            sampleMidSegmentMaxM = sampleMidSegmentMaxM,
            maxFrontExtensionM = maxFrontExtensionM,
            allowDestinationFallback = allowDestinationFallback,
            allowLegEndFallback = allowLegEndFallback,
            allowRecoverableD = allowRecoverableD,
            legEndFallbackMaxDistanceM = legEndFallbackMaxDistanceM,
            rerouteAlgorithm = rerouteAlgorithm,
            matrixLocations = matrixLocations,
            candidateSelectionStrategy = candidateSelectionStrategy,
            stopAfterFirstSuccessfulRoute = stopAfterFirstSuccessfulRoute,
            routeAttemptLimit = routeAttemptLimit,
            deadlineRemainingMs = deadlineRemainingMs,
        )
    }

    /**
     * Internal helper: serialize a leg-end-fallback-only request JSON.
     */
    internal fun legEndFallbackOnlyRequest(
        currentPosition: ShapePoint,
        lastOnRoutePosition: ShapePoint,
        fallbackContext: PreparedLegEndFallbackContext,
        costing: String,
        costingOptions: JSONObject? = null,
        filters: JSONObject? = null,
        allowLegEndFallback: Boolean,
        legEndFallbackMaxDistanceM: Double,
    ): String {
        // costing, allowLegEndFallback and legEndFallbackMaxDistanceM have no defaults here, so
        // each caller must choose them. All arguments go unchanged to
        // RerouteBoundarySerializer.legEndFallbackOnlyPayload.
        return RerouteBoundarySerializer.legEndFallbackOnlyPayload(
            currentPosition = currentPosition,
            lastOnRoutePosition = lastOnRoutePosition,
            fallbackContext = fallbackContext,
            costing = costing,
            costingOptions = costingOptions,
            filters = filters,
            allowLegEndFallback = allowLegEndFallback,
            legEndFallbackMaxDistanceM = legEndFallbackMaxDistanceM,
        )
    }


}
