/*
 * Converts a RouteRequestParams into the JSON body of a Valhalla route request. buildRoutePayload
 * checks that origin and destination are present, builds the stop list and directions options,
 * then runs a series of apply helpers on one shared root JSONObject. Each helper adds its
 * top-level key only when its input is present. The avoid list feeds both the filters object and
 * the per-costing penalties, and applyRerouteProfileFields reapplies just those two steps to an
 * existing root.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.kits.directions.models.RoutingBearing
import ai.garvevel.kits.geojson.Point
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object ValhallaRoutePayloadMapper {

    /**
     * Throws IllegalArgumentException when origin or destination is null. Otherwise it returns the
     * serialized root, in which only keys whose inputs were present appear.
     */
    fun buildRoutePayload(params: RouteRequestParams): String {
        val origin = params.origin() ?: throw IllegalArgumentException(
            "RouteRequestParams.origin required"
        )
        val dest = params.destination() ?: throw IllegalArgumentException(
            "RouteRequestParams.destination required"
        )
        // Computed once so that the top-level "costing" value and the key under "costing_options"
        // always match.
        val costing = mapCosting(params.mode())
        val locationsArray = buildLocationArray(origin, dest, params.waypoints(), params.bearings())

        val directionsOptions = JSONObject().apply {
            put("units", mapUnits(params.unit()))
            if (!params.language().isNullOrBlank()) {
                put("language", params.language())
            }
        }

        val root = JSONObject().apply {
            put("locations", locationsArray)
            put("costing", costing)
            put("directions_options", directionsOptions)
            put("directions_type", "instructions")
            put("shape_format", mapShapeFormat(params.geometry()))
        }

        applyAlternates(root, params)
        applyDateTime(root, params.departureTime())
        applyFilters(root, params.avoid())
        // The same costing string is passed so that penalties nest under the profile actually
        // requested.
        applyCostingOptions(root, costing, params)
        applyShortest(root, params.routeType())

        return root.toString()
    }

    /** Map NBLoc mode token to Valhalla costing name. */
    fun mapCosting(mode: String?): String = when ((mode ?: "").lowercase()) {
        "drive", "driving", "auto", "car" -> "auto"
        "motorcycle" -> "motorcycle"
        "bike", "bicycle", "cycling" -> "bicycle"
        "walk", "walking", "pedestrian" -> "pedestrian"
        "truck" -> "truck"
        else -> "auto"
    }

    /**
     * Build the stop sequence for a Valhalla request.
     * Unless the caller's waypoint list already starts at [origin] and ends at [dest],
     * [origin] is prepended and [dest] appended to it.
     */
    internal fun normalizeStopSequence(
        origin: Point,
        dest: Point,
        waypoints: List<Point>?,
    ): List<Point> {
        // Null entries are dropped before comparison, so a list holding only nulls behaves like no
        // waypoints and yields just origin and destination.
        val full = (waypoints ?: emptyList()).filterNotNull()
        if (full.isEmpty()) {
            return listOf(origin, dest)
        }
        // Uses exact double equality, so coordinates that differ by rounding count as different
        // points. Example: origin O, dest D, waypoints [B] gives [O, B, D], while [O, B, D] is
        // returned unchanged.
        val hasOrigin = sameCoordinates(full.first(), origin)
        val hasDest = sameCoordinates(full.last(), dest)
        if (hasOrigin && hasDest) {
            return full
        }
        return listOf(origin) + full + listOf(dest)
    }

    internal fun buildLocationArray(
        origin: Point,
        dest: Point,
        waypoints: List<Point>?,
        bearings: List<RoutingBearing?>? = null,
    ): JSONArray {
        // Every stop is sent as a "break". Bearings are matched to the normalized stop index, so
        // bearing 0 belongs to the origin even when origin was prepended here.
        val stops = normalizeStopSequence(origin, dest, waypoints)
        val arr = JSONArray()
        stops.forEachIndexed { index, point ->
            arr.put(locationJson(point, "break", bearings, index))
        }
        return arr
    }

    internal fun applyRerouteProfileFields(root: JSONObject, costing: String, params: RouteRequestParams) {
        applyFilters(root, params.avoid())
        applyCostingOptions(root, costing, params)
    }

    private fun sameCoordinates(a: Point, b: Point): Boolean =
        a.latitude() == b.latitude() && a.longitude() == b.longitude()

    private fun locationJson(
        point: Point,
        type: String,
        bearings: List<RoutingBearing?>?,
        bearingIndex: Int,
    ): JSONObject {
        val obj = JSONObject().apply {
            put("lat", point.latitude())
            put("lon", point.longitude())
            put("type", type)
        }
        // getOrNull lets a bearing list shorter than the stop list leave later stops without a
        // heading. Null entries are skipped the same way.
        val bearing = bearings?.getOrNull(bearingIndex)
        if (bearing != null) {
            obj.put("heading", bearing.bearing)
            // A range of zero or less sends only the heading, without a tolerance.
            if (bearing.range > 0) {
                obj.put("heading_tolerance", bearing.range)
            }
        }
        return obj
    }

    private fun applyAlternates(root: JSONObject, params: RouteRequestParams) {
        // Example: alternatives true with altCount 0 gives 2, altCount 5 gives 5 capped to 2, and
        // alternatives false with altCount 1 gives 1.
        val alternatesRequested = when {
            params.alternatives() == true && params.altCount() > 0 -> params.altCount()
            params.alternatives() == true -> 2
            params.altCount() > 0 -> params.altCount()
            else -> 0
        }
        if (alternatesRequested > 0) {
            root.put("alternates", alternatesRequested.coerceAtMost(2))
        }
    }

    private fun applyDateTime(root: JSONObject, departureTimeSec: Int) {
        // The value is epoch seconds, and zero or negative means no departure time is sent.
        if (departureTimeSec <= 0) return
        // Formatted in the device's default time zone at minute precision with no offset, so the
        // same instant yields different strings on differently zoned devices.
        val dateTime = Instant.ofEpochSecond(departureTimeSec.toLong())
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
        val obj = JSONObject().apply {
            put("type", 1) // depart at
            put("value", dateTime)
        }
        root.put("date_time", obj)
    }

    private fun applyFilters(root: JSONObject, avoid: List<String>?) {
        if (avoid.isNullOrEmpty()) return
        // Matching is case-insensitive and duplicates collapse. Unknown tokens are ignored, and if
        // none match no "filters" key is written.
        val normalized = avoid.map { it.lowercase() }.toSet()
        val filters = JSONObject()
        if ("toll" in normalized) {
            filters.put("exclude_tolls", true)
        }
        if ("ferry" in normalized) {
            filters.put("exclude_ferries", true)
        }
        if ("highway" in normalized) {
            filters.put("exclude_highways", true)
        }
        if (filters.length() > 0) {
            root.put("filters", filters)
        }
    }

    /**
     * Adds costing-scoped avoid penalties (use_tolls, use_highways, etc.) and,
     * for motorized costings, truck dimensions, axle load and hazmat.
     */
    private fun applyCostingOptions(root: JSONObject, costing: String, params: RouteRequestParams) {
        val costingOptions = JSONObject()
        // The same lowercased tokens are read again here. "uturn" only has an effect as a costing
        // penalty, not as a filter.
        val avoid = params.avoid()?.map { it.lowercase() }?.toSet() ?: emptySet()

        when (costing) {
            "truck", "auto", "motorcycle" -> {
                val opts = JSONObject()
                applyAvoidCostingPenalties(opts, avoid)
                // Truck dimensions, weight and hazmat are added for auto and motorcycle costings
                // as well as truck.
                applyTruckDimensions(opts, params)
                if (opts.length() > 0) {
                    costingOptions.put(costing, opts)
                }
            }
            "bicycle", "pedestrian" -> {
                val opts = JSONObject()
                applyAvoidCostingPenalties(opts, avoid)
                if (opts.length() > 0) {
                    costingOptions.put(costing, opts)
                }
            }
        }

        if (costingOptions.length() > 0) {
            root.put("costing_options", costingOptions)
        }
    }

    private fun applyAvoidCostingPenalties(target: JSONObject, avoid: Set<String>) {
        if ("toll" in avoid) target.put("use_tolls", 0.0)
        if ("highway" in avoid) target.put("use_highways", 0.0)
        if ("ferry" in avoid) target.put("use_ferry", 0.0)
        if ("uturn" in avoid) target.put("use_uturns", 0.0)
    }

    private fun applyTruckDimensions(target: JSONObject, params: RouteRequestParams) {
        val size = params.truckSize()
        // Fewer than three entries skips all dimensions. Each entry is divided by 100 on its own,
        // so "400" becomes 4.0, and an unparsable entry omits only that field.
        if (size != null && size.size >= 3) {
            val heightM = size[0].toDoubleOrNull()?.div(100.0)
            val widthM = size[1].toDoubleOrNull()?.div(100.0)
            val lengthM = size[2].toDoubleOrNull()?.div(100.0)
            heightM?.let { target.put("height", it) }
            widthM?.let { target.put("width", it) }
            lengthM?.let { target.put("length", it) }
        }
        // Example: 12000 becomes 12.0.
        if (params.truckWeight() > 0) {
            // NBLoc truck weight is in kg; Valhalla expects metric tons.
            target.put("weight", params.truckWeight() / 1000.0)
        }
        if (params.truckAxleLoad() > 0f) {
            target.put("axle_load", params.truckAxleLoad().toDouble())
        }
        val hazmat = params.hazmatType()
        if (!hazmat.isNullOrEmpty()) {
            // Example: ["a", "b"] becomes "a|b".
            target.put("hazmat", hazmat.joinToString("|"))
        }
    }

    private fun applyShortest(root: JSONObject, routeType: String?) {
        // A null or non-matching routeType leaves "shortest" absent rather than false.
        if (routeType?.equals("shortest", ignoreCase = true) == true) {
            root.put("shortest", true)
        }
    }

    private fun mapUnits(unit: String?): String {
        val u = (unit ?: "").lowercase()
        return when {
            // Substring match, so "Imperial" and "miles" both select miles. Null, blank and every
            // other value fall back to kilometers.
            u.contains("imperial") || u.contains("mile") -> "miles"
            else -> "kilometers"
        }
    }

    /**
     * Only "polyline" selects the lower-precision format. Null and any other value give polyline6.
     */
    private fun mapShapeFormat(geometry: String?): String =
        when (geometry?.lowercase()) {
            "polyline" -> "polyline"
            "polyline6", null -> "polyline6"
            else -> "polyline6"
        }
}
