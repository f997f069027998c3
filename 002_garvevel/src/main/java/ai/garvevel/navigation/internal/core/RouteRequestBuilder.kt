/*
 * Turns RouteRequestParams into the JSON body of a route request and returns it as a string.
 * buildRouteRequest does all the work in order. It checks that an origin and a destination exist,
 * builds the list of coordinates and sums its great-circle length to pick a snap radius. It then
 * writes one location object per coordinate and adds units, language, shape format, alternates,
 * date_time, road filters, costing options and exclude polygons to the same JSONObject. The helper
 * functions all write into that shared body, so the cross_border step has to run after
 * putCostingOptions or its entry would be replaced.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.kits.directions.models.RoutingBearing
import ai.garvevel.kits.geojson.Point
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, so each call builds a new body from its params alone.
 */
object RouteRequestBuilder {

    /**
     * Builds the route request JSON body from [params]. Uses costing and directions_options.
     * Supports bearings via location.heading and location.heading_tolerance.
     */
    fun buildRouteRequest(params: RouteRequestParams): String {
        // A missing origin or destination throws IllegalArgumentException before any JSON is
        // built.
        val origin = params.origin()
            ?: throw IllegalArgumentException("RouteRequestParams.origin required")
        val destination = params.destination()
            ?: throw IllegalArgumentException("RouteRequestParams.destination required")
        // Worked out once and used twice: as the top-level costing value and as the key under
        // costing_options.
        val costing = toCostingMode(params.mode())
        // Use a larger snap radius for routes of 30 km or more (haversine sum over the coordinates).
        val waypoints = params.waypoints()
        // The list can be just the waypoints, so its size, not the waypoint count, sets how many
        // bearings are expected and how many locations are written.
        val coords = buildCoordinates(origin, destination, waypoints)
        // Haversine sum over each pair of neighbouring points. For example, two points 0.3° of
        // latitude apart give about 33 km, which picks the 2000 m radius. With fewer than two
        // points the distance is 0.
        val approxDistanceKm = if (coords.size < 2) 0.0 else {
            var acc = 0.0
            for (i in 0 until coords.size - 1) {
                val a = coords[i]; val b = coords[i + 1]
                val dLat = Math.toRadians(b.latitude() - a.latitude())
                val dLng = Math.toRadians(b.longitude() - a.longitude())
                val lat1 = Math.toRadians(a.latitude()); val lat2 = Math.toRadians(b.latitude())
                val h = Math.sin(dLat/2)*Math.sin(dLat/2) + Math.cos(lat1)*Math.cos(lat2)*Math.sin(dLng/2)*Math.sin(dLng/2)
                // The radius is in kilometres, so acc is a distance in km.
                acc += 2*6371.0088*Math.atan2(Math.sqrt(h), Math.sqrt(1-h))
            }
            acc
        }
        val snapRadiusMeters: Int =
            if (approxDistanceKm >= 30.0) 2000 else 1000
        val bearings = params.bearings()
        val approaches = params.approaches()
        // Runs before the loop, so a bearings list whose length differs from coords.size throws
        // before any location is written.
        validateBearings(bearings, coords.size)
        val locationsArr = JSONArray()
        coords.forEachIndexed { idx, c ->
            val loc = JSONObject()
            loc.put("lat", c.latitude())
            loc.put("lon", c.longitude())
            loc.put("type", "break")
            // Snap radius controls how far from the location a road may be matched.
            loc.put("radius", snapRadiusMeters.coerceIn(50, 5000))


            // getOrNull skips a location that has no bearing at its index.
            bearings?.getOrNull(idx)?.let { bearing ->
                loc.put("heading", bearing.bearing)
                if (bearing.range >= 0) {
                    loc.put("heading_tolerance", bearing.range)
                }
            }
            // Matched without regard to case: "curb" maps to same and "unrestricted" maps to
            // either, and any other value adds nothing. The list's length is never checked, so
            // extra entries are ignored and missing ones are skipped.
            approaches?.getOrNull(idx)?.lowercase()?.let { approach ->
                if (approach.isNotBlank()) {
                    val preferredSide = when (approach) {
                        "curb" -> "same"
                        "unrestricted" -> "either"
                        else -> null
                    }
                    if (preferredSide != null) {
                        loc.put("preferred_side", preferredSide)
                    }
                }
            }
            locationsArr.put(loc)
        }
        // directions_options: control output units and language.
        // Only include language when non-blank.
        val directionsOptions = JSONObject()
        // Any unit that contains "imperial" or "mile", such as "Miles", gives miles. A null or any
        // other unit gives kilometers.
        directionsOptions.put("units", if ((params.unit() ?: "").lowercase().contains("imperial") || (params.unit() ?: "").lowercase().contains("mile")) "miles" else "kilometers")
        if (!params.language().isNullOrBlank()) {
            directionsOptions.put("language", params.language())
        }
        val body = JSONObject()
            .put("locations", locationsArr)
            .put("costing", costing)
            .put("directions_options", directionsOptions)
            .put("directions_type", "instructions")
        // Geometry precision: geometry=polyline -> polyline, anything else -> polyline6.
        run {
            val g = params.geometry()?.lowercase()
            // Only an exact "polyline", in any case, keeps that format. A null or any other value
            // gives polyline6.
            body.put("shape_format", if (g == "polyline") "polyline" else "polyline6")
        }
        // For example, alternatives=true with altCount 0 gives 2. alternatives=false with altCount
        // 1 still gives 1. altCount 5 gives 5 here, and the next line cuts it to 2.
        val altCount = when {
            params.alternatives() == true && params.altCount() > 0 -> params.altCount()
            params.alternatives() == true -> 2
            params.altCount() > 0 -> params.altCount()
            else -> 0
        }

        if (altCount > 0) body.put("alternates", altCount.coerceAtMost(2))

        // The time zone for date_time is taken from the origin only.
        putDateTime(body, params.departureTime(), origin.latitude(), origin.longitude())

        // Road-info filters.
        RoadInfoFilters.applyRoadInfoFilters(body, params.roadInfo())
        // putCostingOptions puts a new costing_options object, which replaces any earlier one.
        putCostingOptions(body, costing, params)
        putExcludePolygons(body, params.avoid())



        // Merges into the costing_options that already exist, creating the mode object if it is
        // missing, so options set earlier for the same mode are kept.
        if (params.crossBorder()) {
            val costingName = body.optString("costing", "auto")
            val costingOpts = body.optJSONObject("costing_options") ?: JSONObject().also { body.put("costing_options", it) }
            val modeOpts = costingOpts.optJSONObject(costingName) ?: JSONObject().also { costingOpts.put(costingName, it) }
            modeOpts.put("cross_border", 1.0)
            costingOpts.put(costingName, modeOpts)
        }
        // Only a routeType equal to "shortest", ignoring case, adds the flag.
        if (params.routeType()?.equals("shortest", ignoreCase = true) == true) {
            body.put("shortest", true)
        }
        // Always use OSRM format for responses.
        body.put("format", "osrm")
        return body.toString()
    }

    /** Costing modes: auto, truck, bicycle, motorcycle, pedestrian */
    fun toCostingMode(mode: String?): String {
        // A null or unknown mode falls back to auto. For example, "Walking" becomes pedestrian.
        val m = mode?.lowercase() ?: ""
        return when (m) {
            "bicycle", "bike", "cycling" -> "bicycle"
            "pedestrian", "walk", "walking" -> "pedestrian"
            "truck" -> "truck"
            "motorcycle" -> "motorcycle"
            else -> "auto"
        }
    }

    fun buildCoordinates(
        origin: Point,
        dest: Point,
        wps: List<Point?>?
    ): List<Point> {
        // Null entries are dropped first, so a list made only of nulls takes the plain origin to
        // destination path.
        val wpList: List<Point> = wps?.filterNotNull() ?: emptyList()
        if (wpList.isEmpty()) {
            return listOf(origin, dest)
        }
        // Waypoints are used as-is only when they already start at origin and end at dest;
        // otherwise origin and dest are added around them.
        val first = wpList.first()
        // Uses exact double equality, so a first waypoint that differs from the origin by any
        // amount counts as not included.
        val originIncluded = first.latitude() == origin.latitude() &&
                first.longitude() == origin.longitude()
        val last = wpList.last()
        val destIncluded = last.latitude() == dest.latitude() &&
                last.longitude() == dest.longitude()
        return if (originIncluded && destIncluded) {
            wpList
        } else {
            // If only one end matches, both are still added. For example, waypoints [origin, W]
            // give [origin, origin, W, dest].
            listOf(origin) + wpList + listOf(dest)
        }
    }

    fun validateBearings(
        bearings: List<RoutingBearing>?,
        coordinateCount: Int
    ) {
        // A null or empty list means no bearings and always passes.
        if (bearings.isNullOrEmpty()) return
        // require throws IllegalArgumentException with this message when the count is off.
        require(bearings.size == coordinateCount) {
            "bearings must match the routing coordinate count: expected $coordinateCount, actual ${bearings.size}"
        }
        bearings.forEach { bearing ->
            require(bearing.bearing >= 0) { "bearing must be non-negative" }
            require(bearing.range >= 0) { "bearing tolerance must be non-negative" }
        }
    }

    fun putDateTime(body: JSONObject, departureTime: Int, latitude: Double, longitude: Double) {
        // departure_time: Unix epoch seconds (0 or negative = now)
        val epochSec: Long = if (departureTime <= 0) {
            System.currentTimeMillis() / 1000L
        } else {
            departureTime.toLong()
        }
        // Boxes are checked from top to bottom and the first match wins, so where they overlap the
        // earlier zone is used. For example, latitude 30 and longitude -85 lie in both the New
        // York and Chicago boxes and give America/New_York. A point in no box gives UTC.
        val zoneId: String = when {
            latitude in 1.0..1.5 && longitude in 103.0..104.5 -> "Asia/Singapore"
            latitude in 24.0..49.0 && longitude in (-85.0)..(-66.0) -> "America/New_York"
            latitude in 32.0..49.0 && longitude in (-125.0)..(-114.0) -> "America/Los_Angeles"
            latitude in 25.0..49.0 && longitude in (-106.0)..(-85.0) -> "America/Chicago"
            latitude in 35.0..60.0 && longitude in (-10.0)..15.0 -> "Europe/London"
            latitude in 35.0..60.0 && longitude in 15.0..30.0 -> "Europe/Berlin"
            latitude in 6.0..36.0 && longitude in 68.0..98.0 -> "Asia/Kolkata"
            latitude in 18.0..54.0 && longitude in 98.0..124.0 -> "Asia/Shanghai"
            latitude in 24.0..46.0 && longitude in 124.0..146.0 -> "Asia/Tokyo"
            latitude in (-44.0)..(-10.0) && longitude in 140.0..154.0 -> "Australia/Sydney"
            latitude in (-10.0)..10.0 && longitude in (-20.0)..20.0 -> "Africa/Abidjan"
            else -> "UTC"
        }
        val tz = TimeZone.getTimeZone(zoneId)
        // Writes local wall-clock time to the minute with no offset in the string, so the value
        // depends on the zone chosen above.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
        sdf.timeZone = tz
        sdf.isLenient = false
        val formattedDate = sdf.format(Date(epochSec * 1000L))

        val dateTime = JSONObject()
        dateTime.put("type", 1)
        dateTime.put("value", formattedDate)
        body.put("date_time", dateTime)
    }


    fun putCostingOptions(
        body: JSONObject,
        costing: String,
        params: RouteRequestParams
    ) {
        // Lowercased into a set, so "Toll" and "toll" both match, and duplicates collapse.
        val avoid = params.avoid()?.map { it.lowercase() }?.toSet().orEmpty()
        val costingOptions = JSONObject()
        // Only the five values that toCostingMode can return reach this point.
        when (costing) {
            "auto", "truck", "motorcycle" -> {
                val modeOpts = JSONObject()

                // avoid/prefer
                putAvoidOptions(modeOpts, avoid)
                val prefer = params.prefer()?.lowercase() ?: ""
                if (prefer == "truck_route") modeOpts.put("use_truck_route", 1.0)
                if (prefer == "highway") modeOpts.put("use_highways", 1.0)

                // vehicle access allow list inside costing options
                val allow = params.allow()?.lowercase() ?: ""
                // Substring checks, so any allow string containing "hov" turns on both HOV flags.
                if (allow.contains("hov")) {
                    modeOpts.put("include_hov2", true)
                    modeOpts.put("include_hov3", true)
                }
                if (allow.contains("taxi")) {
                    modeOpts.put("include_taxi", true)
                }

                // turnAngleRange -> sharp_turn_angle_max_range
                val turnRange = params.turnAngleRange()
                // A value outside 1..180 or a null adds nothing.
                if (turnRange != null && turnRange in 1..180) {
                    modeOpts.put("sharp_turn_angle_max_range", turnRange)
                }

                // truck dims
                val size = params.truckSize()
                if (size != null && size.size >= 3) {
                    // Each of the first three entries is parsed as a number and divided by 100, so
                    // "400" becomes 4.0. An entry that does not parse is skipped on its own, and
                    // with fewer than three entries no size is written.
                    val heightM = size[0].toDoubleOrNull()?.div(100.0)
                    val widthM = size[1].toDoubleOrNull()?.div(100.0)
                    val lengthM = size[2].toDoubleOrNull()?.div(100.0)
                    if (heightM != null) modeOpts.put("height", heightM)
                    if (widthM != null) modeOpts.put("width", widthM)
                    if (lengthM != null) modeOpts.put("length", lengthM)
                    if (size.size >= 4) {
                        size[3].toIntOrNull()?.let { modeOpts.put("axle_count", it) }
                    }
                }


                // Divided by 1000, so 20000 becomes 20.0. Zero or below adds nothing.
                if (params.truckWeight() > 0) modeOpts.put("weight", params.truckWeight() / 1000.0)
                if (params.truckAxleLoad() > 0f) modeOpts.put("axle_load", params.truckAxleLoad().toDouble())

                val hazmat = params.hazmatType()
                if (!hazmat.isNullOrEmpty()) modeOpts.put("hazmat", hazmat.joinToString("|"))

                // trucking types -> truck_type + use_truck_route
                val truckingTypes = params.truckType()
                if (!truckingTypes.isNullOrEmpty()) {
                    modeOpts.put("truck_type", truckingTypes.joinToString("|"))
                    // Replaces any use_truck_route of 1.0 set from prefer with true.
                    modeOpts.put("use_truck_route", true)
                }

                // An empty mode object is left out, so a plain auto route sends no
                // costing_options.
                if (modeOpts.length() > 0) {
                    costingOptions.put(costing, modeOpts)
                }
            }

            "bicycle", "pedestrian" -> {
                val modeOpts = JSONObject()
                putAvoidOptions(modeOpts, avoid)
                if (modeOpts.length() > 0) {
                    costingOptions.put(costing, modeOpts)
                }
            }
        }
        if (costingOptions.length() > 0) {
            body.put("costing_options", costingOptions)
        }
    }

    fun putAvoidOptions(costingOptions: JSONObject, avoidRoutes: Set<String>) {
        // Each avoided feature gets a low use factor. Living streets get 0.0 and service roads get
        // a service_factor instead.
        if (avoidRoutes.contains("toll")) costingOptions.put("use_tolls", 0.1)
        if (avoidRoutes.contains("highway")) costingOptions.put("use_highways", 0.1)
        if (avoidRoutes.contains("ferry")) costingOptions.put("use_ferry", 0.1)
        if (avoidRoutes.contains("bridge")) costingOptions.put("use_bridges", 0.1)
        if (avoidRoutes.contains("tunnel")) costingOptions.put("use_tunnels", 0.1)
        if (avoidRoutes.contains("uturn")) costingOptions.put("use_uturns", 0.1)
        if (avoidRoutes.contains("sharp_turn")) costingOptions.put("use_sharp_turn", 0.1)
        if (avoidRoutes.contains("living_street"))
            costingOptions.put("use_living_streets", 0.0)
        if (avoidRoutes.contains("service_road"))
            costingOptions.put("service_factor", 1000.0)
    }

    fun putExcludePolygons(body: JSONObject, excludePolygons: List<String>?) {
        // Also receives params.avoid(), the same list that putCostingOptions reads, and uses only
        // the entries that start with bbox:.
        if (excludePolygons.isNullOrEmpty()) return
        val polys = JSONArray()
        excludePolygons.forEach { raw ->
            val value = raw.lowercase()
            if (value.startsWith("bbox:")) {
                val bbox = raw
                    .substringAfter("bbox:")
                    .trim()
                    .split(",")
                    .mapNotNull { it.trim().toDoubleOrNull() }
                // Values are read as left,bottom,right,top, and each corner is written as [lon,
                // lat], closing the ring on its first point. For example, "bbox:1,2,3,4" gives
                // [[1,2],[1,4],[3,4],[3,2],[1,2]]. A box that does not parse to exactly four
                // numbers is skipped.
                if (bbox.size == 4) {
                    val left = bbox[0]
                    val bottom = bbox[1]
                    val right = bbox[2]
                    val top = bbox[3]
                    val ring = JSONArray()
                        .put(JSONArray().put(left).put(bottom))
                        .put(JSONArray().put(left).put(top))
                        .put(JSONArray().put(right).put(top))
                        .put(JSONArray().put(right).put(bottom))
                        .put(JSONArray().put(left).put(bottom))
                    polys.put(ring)
                }
            }
        }
        // If no box parsed, the key is left out.
        if (polys.length() > 0) {
            body.put("exclude_polygons", polys)
        }
    }
}
