/*
 * Parses a matrix response into optional duration and distance grids and keeps the raw text.
 * sources_to_targets may be an object holding durations and distances arrays, or a plain array,
 * and each form is converted by its own helpers.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONObject

data class OfflineMatrixResult(
    val units: String?,
    val durationsSec: List<List<Double?>>?,
    val distances: List<List<Double?>>?,
    val rawJson: String,
) {
    companion object {
        fun fromJson(json: String): OfflineMatrixResult {
            val root = JSONObject(json)
            // units is null when the key is missing or its value is not a string.
            val units = root.opt("units") as? String
            // Matrix given as an object holding "durations" and "distances" arrays
            val matrix = root.optJSONObject("sources_to_targets")
            if (matrix != null) {
                val durations = matrix
                    .optJSONArray("durations")
                    ?.toDoubleMatrix()
                val distances = matrix
                    .optJSONArray("distances")
                    ?.toDoubleMatrix()
                return OfflineMatrixResult(
                    units = units,
                    durationsSec = durations,
                    distances = distances,
                    rawJson = json,
                )
            }
            // This is reached only when sources_to_targets is not an object, because the object
            // form always returns above.
            val array = root.optJSONArray("sources_to_targets")
            if (array != null) {
                val durations = array.toTimeMatrix()
                val distances = array.toDistanceMatrix()
                return OfflineMatrixResult(
                    units = units,
                    durationsSec = durations,
                    distances = distances,
                    rawJson = json,
                )
            }
            // A missing key or another JSON type yields null grids rather than an error, but an
            // unparseable string still throws from the JSONObject constructor.
            return OfflineMatrixResult(
                units = units,
                durationsSec = null,
                distances = null,
                rawJson = json,
            )
        }
    }
}
