package ai.garvevel.navigation.core.offline

import org.json.JSONArray
import org.json.JSONObject

/**
 * Precomputed indices for slicing an active leg into a forward look window.
 *
 * - Step boundaries are the source of truth. We do NOT recompute maneuvers from geometry; we just
 *   reference the already-existing `steps[]`.
 * - Per-step continue/maneuver classification: anything other than `depart`, `continue`,
 *   `new name` is a real maneuver.
 */
class ActiveLegSliceIndex private constructor(
    /** stepPrefixM[i] = sum of step.distance.m for steps[0..i) */
    val stepPrefixM: DoubleArray,
    /** stepEndM[i] = sum of step.distance.m for steps[0..=i] (cumulative LEG meters) */
    val stepEndM: DoubleArray,
    /** total leg length in meters */
    val legLengthM: Double
) {
    /**
     * First step index whose stepEndM >= [windowStartM], clamped to the valid step range.
     */
    fun stepIndexForWindowStart(windowStartM: Double): Int {
        var pos = 0
        // This is a linear scan. A start past the leg end clamps to the last step. With no steps,
        // coerceIn(0, -1) throws.
        while (pos < stepEndM.size && stepEndM[pos] < windowStartM) pos++
        return pos.coerceIn(0, stepEndM.size - 1)
    }

    /**
     * Largest step index whose stepPrefixM <= [windowEndM], clamped to >= 0.
     */
    fun stepIndexForWindowEnd(windowEndM: Double): Int {
        var last = stepPrefixM.size - 1
        // Example: prefix [0,100,250] with windowEnd 120 stops at index 1.
        while (last > 0 && stepPrefixM[last] > windowEndM) last--
        return last.coerceIn(0, stepPrefixM.size - 1)
    }

    /**
     * True if the step's maneuver type is non-gating (depart / continue / new name),
     * or if the step has no maneuver.
     */
    fun isContinueStep(step: JSONObject): Boolean {
        val maneuver = step.optJSONObject("maneuver") ?: return true
        // A missing maneuver_type defaults to "continue", so it is treated as non-gating.
        val type = maneuver.optString("maneuver_type", "continue")
        return type == "depart" || type == "continue" || type == "new name"
    }

    fun isContinueStepIndex(steps: JSONArray, index: Int): Boolean {
        // Indices outside the steps array count as continue steps, so they never gate a window.
        if (index < 0 || index >= steps.length()) return true
        val step = steps.getJSONObject(index)
        return isContinueStep(step)
    }

    companion object {
        /**
         * Builds the index from a leg's `steps[]`. Steps without a `distance` object fall back
         * to a plain `distance` number, defaulting to 0.
         */
        fun fromRouteJson(leg: JSONObject): ActiveLegSliceIndex {
            val steps = leg.optJSONArray("steps") ?: JSONArray()
            val n = steps.length()
            val prefix = DoubleArray(n)
            val end = DoubleArray(n)
            var acc = 0.0
            for (i in 0 until n) {
                // Assigned before adding step i, so prefix[i] excludes step i and end[i] includes
                // it. Example: distances [100,150] give prefix [0,100], end [100,250], leg length
                // 250.
                prefix[i] = acc
                val s = steps.getJSONObject(i)
                // The object form {"value": ...} is read first. The plain-number form is the
                // fallback.
                val dist = s.optJSONObject("distance")?.optDouble("value")
                    ?: s.optDouble("distance", 0.0)
                acc += dist
                end[i] = acc
            }
            return ActiveLegSliceIndex(prefix, end, acc)
        }
    }
}
