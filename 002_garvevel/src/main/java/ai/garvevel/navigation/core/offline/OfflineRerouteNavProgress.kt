/*
 * Builds a NavProgress for an offline reroute: a supplied cached progress is returned as is,
 * otherwise the route is copied so that every step with null or empty intersections gets one
 * synthetic intersection. That intersection is placed at the maneuver location, else at the first
 * point decoded from the step geometry, else at 0,0, and carries a single maneuver bearing marked
 * as entry. countEmptyIntersectionSteps counts the steps that this patch would touch.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.StepIntersection
import ai.garvevel.kits.directions.models.literals.Coordinate
import ai.garvevel.navigation.core.navigator.NavProgress
import ai.garvevel.navigation.core.offline.guidance.GuidanceSessionManager

object OfflineRerouteNavProgress {

  fun build(route: DirectionsRoute, cached: NavProgress? = null): NavProgress =
    cached
      ?: NavProgress(patchIntersections(route))

  private fun patchIntersections(route: DirectionsRoute): DirectionsRoute {
    val legs = route.legs()?.filterNotNull().orEmpty()
    // Routes with no non-null legs come back unchanged; null legs and null steps are dropped from
    // patched routes.
    if (legs.isEmpty()) return route
    val patchedLegs =
      legs.map { leg ->
        val steps = leg.steps()?.filterNotNull().orEmpty()
        if (steps.isEmpty()) {
          leg
        } else {
          leg.toBuilder()
            .steps(steps.map { step -> patchStep(step) })
            .build()
        }
      }
    return route.toBuilder().legs(patchedLegs).build()
  }

  private fun patchStep(step: LegStep): LegStep {
    if (!step.intersections().isNullOrEmpty()) return step
    // Bearing falls back from after to before to 0; toInt truncates, so 271.8 becomes 271.
    val bearing = step.maneuver().bearingAfter()?.toInt()
      ?: step.maneuver().bearingBefore()?.toInt()
      ?: 0
    val rawLocation = intersectionCoordinate(step)
    val intersection =
      StepIntersection.builder()
        .rawLocation(rawLocation)
        .bearings(listOf(bearing))
        .entry(listOf(true))
        .`in`(0)
        .out(0)
        .classes(emptyList())
        .lanes(emptyList())
        .build()
    return step.toBuilder().intersections(listOf(intersection)).build()
  }

  private fun intersectionCoordinate(step: LegStep): Coordinate {
    val manPt = step.maneuver().location()
    // A 0,0 maneuver point is treated as missing and falls through to the geometry.
    if (manPt != null && (manPt.latitude() != 0.0 || manPt.longitude() != 0.0)) {
      return Coordinate.builder()
        .latitude(manPt.latitude())
        .longitude(manPt.longitude())
        .name("")
        .build()
    }
    val geom = step.geometry()?.trim().orEmpty()
    if (geom.isNotEmpty()) {
      // Try polyline6 first, then polyline5.
      for (precision in listOf(1e6, 1e5)) {
        // The first precision that yields any point wins.
        val pts = GuidanceSessionManager.decodePolyline(geom, precision)
        if (pts.isNotEmpty()) {
          val p = pts.first()
          return Coordinate.builder()
            .latitude(p.lat)
            .longitude(p.lng)
            .name("")
            .build()
        }
      }
    }
    return Coordinate.builder().latitude(0.0).longitude(0.0).name("").build()
  }

  /** Steps with missing/empty intersections in a [DirectionsRoute]. */
  fun countEmptyIntersectionSteps(route: DirectionsRoute): Int {
    var count = 0
    for (leg in route.legs()?.filterNotNull().orEmpty()) {
      for (step in leg.steps()?.filterNotNull().orEmpty()) {
        // Null and empty lists count alike, matching the check in patchStep.
        if (step.intersections().isNullOrEmpty()) count++
      }
    }
    return count
  }
}
