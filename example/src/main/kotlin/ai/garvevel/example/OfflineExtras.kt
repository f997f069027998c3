/*
 * Runs a fixed chain of offline-engine calls one after another in a single coroutine, and each
 * answer becomes a text line for show. A throw from any call skips every later call and done, and
 * only the exception's text reaches fail. The tile cache is cleared last, after the corridor check
 * has looked at the tiles. Only the first and last stops feed the isochrone, locate and corridor
 * calls, while the matrix uses every stop.
 */
package ai.garvevel.example

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.geojson.Point
import ai.garvevel.kits.turf.TurfMeasurement
import ai.garvevel.navigation.core.offline.OfflineIsochroneContour
import ai.garvevel.navigation.core.offline.OfflineIsochroneRequest
import ai.garvevel.navigation.core.offline.OfflineMatrixRequest
import ai.garvevel.navigation.core.offline.OfflineNavigationEngine
import ai.garvevel.navigation.core.offline.models.Location
import ai.garvevel.navigation.ui.NBNavigation
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.function.Consumer
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The offline engine's other calls, after the offline route: the matrix between the route's stops,
 * an isochrone around the origin, locate of the origin, the corridor check of the route and
 * clearing the tile cache. What they find goes to show, a failure to fail; done runs at the end.
 */
fun offlineExtras(activity: ComponentActivity, route: DirectionsRoute, stops: List<Point>,
                  show: Consumer<String>, fail: Consumer<String>, done: Runnable) {
    // This cast and stops.first() run before the coroutine and outside its try. A wrong engine
    // type or an empty stops list therefore throws to the caller and never reaches fail.
    val engine = NBNavigation.getOfflineNavigationSdk() as OfflineNavigationEngine
    val origin = stops.first()
    val destination = stops.last()
    activity.lifecycleScope.launch {
        try {
            val matrix = engine.matrix(OfflineMatrixRequest(sources = stops, targets = stops))
            // Sources and targets are the same list, so the matrix is n by n. The diagonal is
            // skipped, so three stops print six lines.
            for (i in stops.indices) for (j in stops.indices) if (i != j) {
                // Next to the pair of a leg's ends, that leg's length and time.
                val leg = if (j == i + 1) route.legs()[i] else null
                // Stops print 1-based: i = 0, j = 1 prints "stop 1 -> stop 2" and appends leg 1.
                // Locale.US keeps a dot as the decimal mark. A null distances or durationsSec
                // throws here and ends the run through fail.
                show.accept(String.format(Locale.US, "matrix stop %d -> stop %d: %.3f %s, %.0f s%s", i + 1, j + 1,
                    matrix.distances!![i][j], matrix.units, matrix.durationsSec!![i][j],
                    if (leg == null) "" else String.format(Locale.US, " (leg %d: %.0f m, %.0f s)", i + 1, leg.distance(), leg.duration())))
            }
            val isochrone = engine.isochrone(OfflineIsochroneRequest(location = origin, costing = "auto",
                contours = listOf(OfflineIsochroneContour(timeMinutes = 5.0), OfflineIsochroneContour(timeMinutes = 10.0))))
            val features = JSONObject(isochrone.geoJson).getJSONArray("features")
            for (k in 0 until features.length()) {
                val feature = features.getJSONObject(k)
                // The coordinates array is read as [longitude, latitude] positions, in GeoJSON
                // order. Its first position gives the edge point, and its length gives the point
                // count.
                val ring = feature.getJSONObject("geometry").getJSONArray("coordinates")
                val edge = Point.fromLngLat(ring.getJSONArray(0).getDouble(0), ring.getJSONArray(0).getDouble(1))
                // The Turf distance is in kilometres, so multiplying by 1000 prints metres.
                show.accept(String.format(Locale.US, "isochrone contour %s (%s): %d points, %.0f m from the origin",
                    feature.getJSONObject("properties").get("contour"), feature.getJSONObject("properties").get("metric"),
                    ring.length(), TurfMeasurement.distance(origin, edge) * 1000))
            }
            // Location takes latitude first, while Point keeps longitude first, hence the explicit
            // accessors.
            show.accept("located origin: " + engine.locate(listOf(Location(origin.latitude(), origin.longitude())), "auto", 50, null, null))
            val corridor = engine.verifyRouteCorridor(origin.latitude(), origin.longitude(),
                destination.latitude(), destination.longitude(), 0.05)
            show.accept(String.format(Locale.US, "corridor check: %s, %d of %d tiles present (path %d of %d), probe route %s",
                if (corridor.corridorTilesComplete) "complete" else "incomplete", corridor.sqlitePresentCount,
                corridor.corridorTileCount, corridor.pathSqlitePresentCount, corridor.pathTileCount,
                if (corridor.probeRouteOk) "ok" else corridor.probeRouteError))
            engine.clearTileCache()
            show.accept("tile cache cleared")
            done.run()
        } catch (e: Exception) {
            fail.accept("offline extras failed: $e")
        }
    }
}
