/*
 * Converts between points and JSON for matrix queries. Points become an array of lat/lon objects.
 * Nested JSON arrays become lists of double rows, read either as plain numbers or as objects with
 * time or distance fields. Each row keeps its own array's length, so ragged input gives ragged
 * rows.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.geojson.Point
import org.json.JSONArray
import org.json.JSONObject

internal fun List<Point>.toLocationArray(): JSONArray {
    val array = JSONArray()
    forEach { point ->
        val obj = JSONObject()
        obj.put("lat", point.latitude())
        obj.put("lon", point.longitude())
        array.put(obj)
    }
    return array
}

internal fun JSONArray.toDoubleMatrix(): List<List<Double>> {
    val rows = ArrayList<List<Double>>(length())
    for (i in 0 until length()) {
        // A missing or non-array row becomes an empty row rather than failing.
        val rowArray = optJSONArray(i) ?: JSONArray()
        val row = ArrayList<Double>(rowArray.length())
        for (j in 0 until rowArray.length()) {
            // optDouble yields NaN for a cell that is missing or not numeric.
            row.add(rowArray.optDouble(j))
        }
        rows.add(row)
    }
    return rows
}

// Cells that are not JSON objects yield 0.0.
internal fun JSONArray.toTimeMatrix(): List<List<Double>> {
    val rows = ArrayList<List<Double>>(length())
    for (i in 0 until length()) {
        val rowArray = optJSONArray(i) ?: JSONArray()
        val row = ArrayList<Double>(rowArray.length())
        for (j in 0 until rowArray.length()) {
            val obj = rowArray.optJSONObject(j)
            // An object without a numeric time key gives NaN, not 0.0.
            row.add(obj?.optDouble("time") ?: 0.0)
        }
        rows.add(row)
    }
    return rows
}

// Cells that are not JSON objects yield 0.0.
internal fun JSONArray.toDistanceMatrix(): List<List<Double>> {
    val rows = ArrayList<List<Double>>(length())
    for (i in 0 until length()) {
        val rowArray = optJSONArray(i) ?: JSONArray()
        val row = ArrayList<Double>(rowArray.length())
        for (j in 0 until rowArray.length()) {
            val obj = rowArray.optJSONObject(j)
            row.add(obj?.optDouble("distance") ?: 0.0)
        }
        rows.add(row)
    }
    return rows
}
