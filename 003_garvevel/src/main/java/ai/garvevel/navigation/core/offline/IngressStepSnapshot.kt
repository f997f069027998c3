/*
 * Captures a route step's distance, duration, geometry and maneuver as plain nullable values, and
 * can keep the LegStep they were copied from.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep

data class IngressStepSnapshot(
    val distance: Double?,
    val duration: Double?,
    val geometry: String?,
    val maneuver: IngressManeuverSnapshot?,
    val sourceStep: LegStep? = null,
) {
    companion object {
        /**
         * Copies each field from the step. Distance and duration take the raw value only when the
         * raw object is present, and are null otherwise.
         */
        fun fromLegStep(step: LegStep): IngressStepSnapshot {
            val maneuver = step.maneuver()
            // If the maneuver has no location, both latitude and longitude end up null instead of
            // failing.
            val location = maneuver.location()
            return IngressStepSnapshot(
                distance = step.rawDistance()?.value,
                duration = step.rawDuration()?.value,
                geometry = step.geometry(),
                maneuver = IngressManeuverSnapshot(
                    type = maneuver.type(),
                    modifier = maneuver.modifier(),
                    bearingBefore = maneuver.bearingBefore(),
                    bearingAfter = maneuver.bearingAfter(),
                    locationLat = location?.latitude(),
                    locationLon = location?.longitude(),
                ),
                sourceStep = step,
            )
        }
    }
}
