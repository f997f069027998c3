/*
 * Encodes route corridor legs, shape points and plain coordinates as org.json objects, building
 * fresh objects on every call with no shared state. corridorLegToJson walks the step snapshots in
 * order and writes the fixed fields, then nested location and maneuver objects, then only those
 * optional fields that are non-null. jsonByteLength serializes that same object and counts its
 * UTF-8 bytes. Maneuver bearings pass through normalizeBearing and shape-point bearings through
 * require checks, so an encoding call can throw IllegalArgumentException instead of returning.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.RouteRequestParams
import ai.garvevel.navigation.core.offline.models.ShapePoint
import org.json.JSONArray
import org.json.JSONObject

internal object RouteJsonEncoder {

    /**
     * The count is for the compact toString form, so the whole leg is encoded just to measure it,
     * and any exception from encoding propagates out of this call.
     */
    fun jsonByteLength(corridorLeg: CorridorLegSnapshot): Int =
        corridorLegToJson(corridorLeg).toString().toByteArray(Charsets.UTF_8).size

    fun corridorLegToJson(d: CorridorLegSnapshot): JSONObject {
        val stepsArray = JSONArray()
        for (snapshot in d.steps) {
            stepsArray.put(
                JSONObject()
                    .put("distance", snapshot.distance)
                    .put("duration", snapshot.duration)
                    .apply {
                        // An absent weight leaves the key out entirely rather than writing a JSON
                        // null.
                        snapshot.weight?.let { put("weight", it.toDouble()) }
                    }
                    .put("geometry", snapshot.geometry)
                    .put(
                        "start_location",
                        JSONObject()
                            .put("latitude", snapshot.startLocation.latitude)
                            .put("longitude", snapshot.startLocation.longitude)
                    )
                    .put(
                        "end_location",
                        JSONObject()
                            .put("latitude", snapshot.endLocation.latitude)
                            .put("longitude", snapshot.endLocation.longitude)
                    )
                    .put(
                        "maneuver",
                        JSONObject()
                            .put("type", snapshot.maneuver.type)
                            .put(
                                "coordinate",
                                JSONObject()
                                    .put("latitude", snapshot.maneuver.coordinate.latitude)
                                    .put("longitude", snapshot.maneuver.coordinate.longitude)
                            )
                            .apply {
                                snapshot.maneuver.modifier?.let { put("modifier", it) }
                                snapshot.maneuver.bearingBefore?.let {
                                    // Bearings are wrapped before writing, so -90 is written as
                                    // 270 and 450 as 90.
                                    put("bearing_before", normalizeBearing(it.toDouble()))
                                }
                                snapshot.maneuver.bearingAfter?.let {
                                    put("bearing_after", normalizeBearing(it.toDouble()))
                                }
                                // The exit value is narrowed to Int before it is written.
                                snapshot.maneuver.exit?.let { put("exit", it.toInt()) }
                            }
                    )
                    .put(
                        "intersections",
                        JSONArray().apply {
                            for (intersection in snapshot.intersections) {
                                // Intersection entries cannot be encoded; any element fails.
                                throw if (intersection == null) NullPointerException() else ClassCastException()
                            }
                        }
                    )
                    .apply {
                        snapshot.name?.let { put("name", it) }
                        snapshot.reference?.let { put("reference", it) }
                        snapshot.destinations?.let { put("destinations", it) }
                        snapshot.exits?.let { put("exits", it) }
                        snapshot.drivingSide?.let { put("driving_side", it) }
                        snapshot.mode?.let { put("mode", it) }
                        snapshot.rotaryName?.let { put("rotary_name", it) }
                        snapshot.roadShield?.let {
                            put(
                                "road_shield_type",
                                JSONObject().apply {
                                    it.imageUrl?.let { url -> put("image_url", url) }
                                    it.label?.let { label -> put("label", label) }
                                }
                            )
                        }
                    }
            )
        }
        // The top-level object holds only the steps array and the leg geometry, and step order
        // follows d.steps.
        return JSONObject().put("steps", stepsArray).put("geometry", d.geometry)
    }

    /** Wraps a finite bearing into the range [0, 360). */
    private fun normalizeBearing(value: Double): Double {
        require(value.isFinite()) { "maneuver bearing must be finite" }
        // Kotlin's % keeps the dividend's sign, so -90 % 360 is -90, adding 360 gives 270, and the
        // final % 360 keeps 270. For 720 the steps give 0, then 360, then 0. Without the second
        // modulo, non-negative inputs would land in [360, 720).
        return (value % 360.0 + 360.0) % 360.0
    }

    fun shapePointToJson(point: ShapePoint, params: RouteRequestParams?): JSONObject {
        val json = JSONObject()
            .put("lat", point.lat)
            .put("lon", point.lon)
        // Only the first requested bearing is used. Null params, null bearings or an empty list
        // leave both heading keys out.
        params?.bearings()?.firstOrNull()?.let { bearing ->
            require(bearing.bearing >= 0) { "bearing must be non-negative" }
            require(bearing.range >= 0) { "bearing tolerance must be non-negative" }
            json.put("heading", bearing.bearing)
            json.put("heading_tolerance", bearing.range)
        }
        return json
    }

    /**
     * Uses the same lat/lon keys as shapePointToJson but never adds heading fields.
     */
    fun geoPointToJson(p: LatLon): JSONObject =
        JSONObject()
            .put("lat", p.latitude)
            .put("lon", p.longitude)
}
