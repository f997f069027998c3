/*
 * Turns contours into a JSON array of their objects, keeping list order.
 */
package ai.garvevel.navigation.core.offline

import org.json.JSONArray

internal fun List<OfflineIsochroneContour>.toJson(): JSONArray {
    val array = JSONArray()
    forEach { contour ->
        array.put(contour.toJson())
    }
    return array
}
