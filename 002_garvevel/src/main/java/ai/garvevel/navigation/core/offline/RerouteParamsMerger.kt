/*
 * Merges a reroute request into the options of the route being rerouted. Static routing options
 * must match the base exactly, and all mismatches are reported together. Position-dependent fields
 * then come from the request, while everything else stays from the base. The result must have an
 * origin and a destination, and its bearings must fit the number of coordinates.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.kits.directions.models.RouteRequestParamsBuilderImpl
import ai.garvevel.navigation.internal.core.RouteRequestBuilder

internal object RerouteParamsMerger {

    fun mergeRerouteParams(routeOptions: RouteRequestParams?, requested: RouteRequestParams): RouteRequestParams {
        // Without base options there is nothing to merge, so the call fails as an invalid request.
        val base = routeOptions
            ?: throw NavigationException.InvalidRequest("baseRoute.routeOptions is required")

        // Every field is compared before throwing, so a request that differs in mode and avoid
        // reports "mode, avoid" in one message. Comparison uses equals, so null on both sides
        // counts as a match.
        val conflicts = mutableListOf<String>()
        if (base.mode() != requested.mode()) conflicts += "mode"
        if (base.option() != requested.option()) conflicts += "option"
        if (base.routeType() != requested.routeType()) conflicts += "routeType"
        if (base.avoid() != requested.avoid()) conflicts += "avoid"
        if (base.prefer() != requested.prefer()) conflicts += "prefer"
        if (base.allow() != requested.allow()) conflicts += "allow"
        if (base.turnAngleRange() != requested.turnAngleRange()) conflicts += "turnAngleRange"
        if (base.truckSize() != requested.truckSize()) conflicts += "truckSize"
        if (base.truckWeight() != requested.truckWeight()) conflicts += "truckWeight"
        if (base.truckAxleLoad() != requested.truckAxleLoad()) conflicts += "truckAxleLoad"
        if (base.hazmatType() != requested.hazmatType()) conflicts += "hazmatType"
        if (base.truckType() != requested.truckType()) conflicts += "truckType"
        if (base.crossBorder() != requested.crossBorder()) conflicts += "crossBorder"
        if (base.roadInfo() != requested.roadInfo()) conflicts += "roadInfo"
        if (base.language() != requested.language()) conflicts += "language"
        if (base.unit() != requested.unit()) conflicts += "unit"
        if (base.geometry() != requested.geometry()) conflicts += "geometry"
        if (base.overview() != requested.overview()) conflicts += "overview"
        if (base.annotations() != requested.annotations()) conflicts += "annotations"
        if (conflicts.isNotEmpty()) {
            throw NavigationException.InvalidRequest(
                "reroute static options conflict with baseRoute: ${conflicts.joinToString()}"
            )
        }

        // The first positive value wins: requested 0 and base 500 give 500, requested 600 gives
        // 600, and no positive value gives 0.
        val effectiveDeparture =
            requested.departureTime().takeIf { it > 0 } ?: base.departureTime().takeIf { it > 0 } ?: 0

        // Starting from the base builder keeps every static option, which the check above has
        // already shown to equal the request.
        val merged = (base.toBuilder() as RouteRequestParamsBuilderImpl)
            .apply {
                origin(requested.origin())
                destination(requested.destination())
                waypoints(requested.waypoints())
                bearings(requested.bearings())
                approaches(requested.approaches())
                departureTime(effectiveDeparture)
                travelledRawLocations(requested.travelledRawLocations())
            }
            .build()

        // Origin and destination are taken only from the request, so a missing one there fails
        // here.
        val origin = merged.origin() ?: throw NavigationException.InvalidRequest("reroute params.origin required")
        val destination = merged.destination()
            ?: throw NavigationException.InvalidRequest("reroute params.destination required")
        // Coordinates are built from origin, destination and waypoints so that their count can
        // size the bearings check.
        val rawCount = RouteRequestBuilder.buildCoordinates(origin, destination, merged.waypoints()).size
        try {
            RouteRequestBuilder.validateBearings(merged.bearings(), rawCount)
        } catch (e: IllegalArgumentException) {
            throw NavigationException.InvalidRequest(e.message ?: "invalid reroute bearings")
        }
        return merged
    }
}
