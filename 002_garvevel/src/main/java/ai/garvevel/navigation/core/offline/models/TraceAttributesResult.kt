/*
 * Parses a trace-attributes response, keeping the raw text, every edge converted by
 * TraceEdge.fromJson in array order, and an optional shape string.
 */
package ai.garvevel.navigation.core.offline.models

import org.json.JSONObject

data class TraceAttributesResult(
    val rawJson: String,
    val edges: List<TraceEdge>,
    val shape: String?,
) {
    companion object {
        fun fromJson(json: String): TraceAttributesResult {
            val obj = JSONObject(json)
            val edgesArray = obj.optJSONArray("edges")
            val edges = mutableListOf<TraceEdge>()
            // A missing or non-array "edges" field yields an empty list instead of an error.
            if (edgesArray != null) {
                for (i in 0 until edgesArray.length()) {
                    // getJSONObject throws JSONException if an element is not an object.
                    edges.add(TraceEdge.fromJson(edgesArray.getJSONObject(i)))
                }
            }
            return TraceAttributesResult(
                rawJson = json,
                edges = edges,
                shape = if (obj.has("shape") && !obj.isNull("shape")) obj.getString("shape") else null,
            )
        }
    }
}
