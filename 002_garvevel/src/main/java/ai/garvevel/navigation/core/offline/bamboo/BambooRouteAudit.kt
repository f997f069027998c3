/*
 * Compares a Valhalla route response with its derived bamboo navigation JSON, and writes both JSON
 * documents plus a one-line audit summary to disk for manual checking. analyze decodes the first
 * leg's shape and counts maneuvers across all legs. It then walks the steps of the first route's
 * first leg, counting blank geometry, geometry that decodes to fewer than two points, and
 * maneuvers without shape indices. Each failed check becomes an issue tag in the Report, and
 * summary() flattens the Report into key=value text. writeReviewFiles calls analyze itself, so
 * callers need only that one entry point to produce files.
 */
package ai.garvevel.navigation.core.offline.bamboo

import ai.garvevel.navigation.core.offline.guidance.GuidanceSessionManager
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 派生产物落盘 + 离线快检，供人工核对。 */
object BambooRouteAudit {

    /**
     * Counts plus issue tags from one audit; issues is empty when every check passed.
     */
    data class Report(
        val stage: String,
        val valhallaManeuverCount: Int,
        val bambooStepCount: Int,
        val routeShapePointCount: Int,
        val stepsWithEmptyGeometry: Int,
        val stepsWithDegenerateGeometry: Int,
        val stepsMissingShapeIndices: Int,
        val issues: List<String>,
    ) {
        /**
         * Fields are space-separated key=value pairs; issues are appended last, joined with "; ",
         * and only when present.
         */
        fun summary(): String = buildString {
            append("stage=").append(stage).append(" ")
            append("valhalla_maneuvers=").append(valhallaManeuverCount).append(" ")
            append("bamboo_steps=").append(bambooStepCount).append(" ")
            append("shape_points=").append(routeShapePointCount).append(" ")
            append("empty_geom=").append(stepsWithEmptyGeometry).append(" ")
            append("degenerate_geom=").append(stepsWithDegenerateGeometry).append(" ")
            append("missing_shape_idx=").append(stepsMissingShapeIndices)
            if (issues.isNotEmpty()) {
                append(" issues=").append(issues.joinToString("; "))
            }
        }
    }

    fun analyze(
        stage: String,
        valhallaRouteJson: String,
        bambooNavJson: String?,
    ): Report {
        val trip = JSONObject(valhallaRouteJson).optJSONObject("trip") ?: JSONObject()
        val legs = trip.optJSONArray("legs") ?: JSONArray()
        val leg0 = legs.optJSONObject(0) ?: JSONObject()
        // Leg 0's shape wins; the trip-level shape is used only when the leg has no shape key.
        val shape = leg0.optString("shape", trip.optString("shape", ""))
        val shapePoints = if (shape.isNotBlank()) {
            // A decode failure yields an empty list instead of throwing, which then adds
            // valhalla_shape_decode_empty.
            runCatching { GuidanceSessionManager.decodePolyline(shape) }.getOrDefault(emptyList())
        } else {
            emptyList()
        }
        var maneuverCount = 0
        // Maneuvers are summed over every leg, while bamboo steps come only from route 0 leg 0, so
        // a two-leg trip with 5+4 maneuvers against 5 bamboo steps reports a mismatch.
        for (li in 0 until legs.length()) {
            val leg = legs.optJSONObject(li) ?: continue
            maneuverCount += leg.optJSONArray("maneuvers")?.length() ?: 0
        }

        val issues = mutableListOf<String>()
        if (shape.isBlank()) {
            issues.add("valhalla_leg_shape_missing")
        }
        if (shapePoints.isEmpty()) {
            issues.add("valhalla_shape_decode_empty")
        }

        var bambooSteps = 0
        var emptyGeom = 0
        var degenerate = 0
        var missingIdx = 0
        if (!bambooNavJson.isNullOrBlank()) {
            // Malformed bamboo JSON throws here; analyze does not catch it.
            val navTrip = JSONObject(bambooNavJson)
            val routes = navTrip.optJSONArray("routes")
            val route = routes?.optJSONObject(0)
            val legsArr = route?.optJSONArray("legs")
            val leg = legsArr?.optJSONObject(0)
            val steps = leg?.optJSONArray("steps") ?: JSONArray()
            bambooSteps = steps.length()
            for (i in 0 until steps.length()) {
                // Non-object entries are skipped but still counted in bambooSteps.
                val step = steps.optJSONObject(i) ?: continue
                val geom = step.optString("geometry", "").trim()
                if (geom.isBlank()) {
                    emptyGeom++
                } else {
                    val pts = runCatching { GuidanceSessionManager.decodePolyline(geom) }
                        .getOrDefault(emptyList())
                    // A single decoded point, or a failed decode, counts as degenerate because it
                    // cannot form a segment.
                    if (pts.size < 2) {
                        degenerate++
                    }
                }
                val man = step.optJSONObject("maneuver")
                // Both indices must be present; a step missing either one, or both, is counted
                // once.
                if (man == null || !man.has("begin_shape_index") || !man.has("end_shape_index")) {
                    missingIdx++
                }
            }
            if (bambooSteps != maneuverCount) {
                issues.add("step_count_mismatch(valhalla=$maneuverCount,bamboo=$bambooSteps)")
            }
            if (emptyGeom > 0) {
                issues.add("empty_step_geometry=$emptyGeom")
            }
            if (degenerate > 0) {
                issues.add("degenerate_step_geometry=$degenerate")
            }
            if (missingIdx > 0) {
                issues.add("missing_shape_indices=$missingIdx")
            }
        } else {
            // Null or blank input leaves all step counters at zero.
            issues.add("bamboo_json_null")
        }

        return Report(
            stage = stage,
            valhallaManeuverCount = maneuverCount,
            bambooStepCount = bambooSteps,
            routeShapePointCount = shapePoints.size,
            stepsWithEmptyGeometry = emptyGeom,
            stepsWithDegenerateGeometry = degenerate,
            stepsMissingShapeIndices = missingIdx,
            issues = issues,
        )
    }

    private fun prettyJson(raw: String): String {
        return runCatching {
            // A leading '[' selects the array parser; unparsable text is returned unchanged.
            if (raw.trimStart().startsWith("[")) {
                JSONArray(raw).toString(2)
            } else {
                JSONObject(raw).toString(2)
            }
        }.getOrDefault(raw)
    }

    fun writeReviewFiles(
        outputDir: File,
        stage: String,
        valhallaRouteJson: String,
        bambooNavJson: String?,
    ): List<String> {
        outputDir.mkdirs()
        // For example, "route v2/a" becomes "route_v2_a".
        val safeStage = stage.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        // One shared stamp groups the up to three files of a single call under the same prefix.
        val stamp = System.currentTimeMillis()
        val paths = mutableListOf<String>()

        // Each write is wrapped separately so one failure does not stop the others; the returned
        // list holds only paths actually written.
        runCatching {
            val f = File(outputDir, "${safeStage}_${stamp}_valhalla.json")
            f.writeText(prettyJson(valhallaRouteJson))
            paths.add(f.absolutePath)
        }

        if (!bambooNavJson.isNullOrBlank()) {
            runCatching {
                val f = File(outputDir, "${safeStage}_${stamp}_bamboo.json")
                f.writeText(prettyJson(bambooNavJson))
                paths.add(f.absolutePath)
            }
        }

        runCatching {
            val f = File(outputDir, "${safeStage}_${stamp}_audit.txt")
            // Exceptions from analyze are swallowed here, so no audit file is written when the
            // bamboo JSON cannot be parsed.
            f.writeText(analyze(stage, valhallaRouteJson, bambooNavJson).summary())
            paths.add(f.absolutePath)
        }

        return paths
    }
}
