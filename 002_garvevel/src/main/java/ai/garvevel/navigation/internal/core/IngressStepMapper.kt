/*
 * Checks a directions LegStep and copies it into an IngressStepSnapshot. The checks run in a fixed
 * order: metrics, weight, geometry, maneuver type, then location. The first one that fails throws
 * what prepareFailure builds for its error code, so a bad step reports exactly one code. After
 * every check passes, the polyline supplies the start and end points, and intersections are always
 * left empty.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegStep
import kotlin.math.abs

internal object IngressStepMapper {
    private fun prepareFailure(code: String, message: String) = IllegalArgumentException("$code: $message")
    fun toIngressStep(step: LegStep): IngressStepSnapshot {
        val maneuver = step.maneuver()
        val location = maneuver.location()
        val distance = step.rawDistance()?.value
        val duration = step.rawDuration()?.value
        // Raw values are read, so a missing one is null here. Null, NaN, infinite or negative
        // values give step_metrics_invalid. For example, a distance of -1.0 fails, while 0.0
        // passes.
        if (distance == null || !distance.isFinite() || distance < 0.0 ||
            duration == null || !duration.isFinite() || duration < 0.0
        ) {
            throw prepareFailure(
                "step_metrics_invalid",
                "step distance or duration is missing, negative, or non-finite"
            )
        }
        val weight = step.weight()
        // Weight is optional, so a null weight is passed through unchanged. A weight that is
        // present must be finite and at least zero.
        if (weight != null && (!weight.isFinite() || weight < 0.0)) {
            throw prepareFailure("step_weight_invalid", "step weight is negative or non-finite")
        }
        val geometry = step.geometry()
        // A null or blank polyline is rejected, and so is one that decodes to fewer than two
        // points. This guarantees that first() and last() below always have a point to read.
        if (geometry.isNullOrBlank() || PolylineCodec.decode(geometry).size < 2) {
            throw prepareFailure("step_geometry_invalid", "step geometry cannot be decoded")
        }
        val maneuverType = maneuver.type()
        if (maneuverType.isNullOrBlank()) {
            throw prepareFailure("maneuver_type_invalid", "maneuver type is missing")
        }
        // The range bounds are inclusive, so a latitude of exactly 90.0 passes and 90.5 fails. A
        // point such as (0.0000004, -0.0000002) lies within 1e-06 of both axes and is rejected as
        // well.
        val latitude = location.latitude()
        val longitude = location.longitude()
        // Rejects out-of-range coordinates and the (0, 0) placeholder location
        if (abs(latitude) > 90.0 || abs(longitude) > 180.0 ||
            (abs(latitude) < 1e-06 && abs(longitude) < 1e-06)
        ) {
            throw prepareFailure("maneuver_location_invalid", "maneuver location is missing or invalid")
        }
        // The start and end locations come from the polyline's endpoints, not from the maneuver
        // location. The maneuver location is kept separately in the maneuver snapshot.
        val decodedGeometry = PolylineCodec.decode(geometry)
        return IngressStepSnapshot(
            distance = distance,
            duration = duration,
            weight = weight,
            geometry = geometry,
            name = step.name(),
            reference = step.ref(),
            destinations = step.destinations(),
            exits = step.exits(),
            drivingSide = step.drivingSide(),
            mode = step.mode(),
            rotaryName = step.rotaryName(),
            startLocation = IngressCoordinateSnapshot(
                decodedGeometry.first().latitude,
                decodedGeometry.first().longitude,
            ),
            endLocation = IngressCoordinateSnapshot(
                decodedGeometry.last().latitude,
                decodedGeometry.last().longitude,
            ),
            maneuver = IngressManeuverSnapshot(
                type = requireNotNull(maneuver.type()),
                modifier = maneuver.modifier(),
                bearingBefore = maneuver.bearingBefore(),
                bearingAfter = maneuver.bearingAfter(),
                coordinate = IngressCoordinateSnapshot(location.latitude(), location.longitude()),
                exit = maneuver.exit(),
            ),
            intersections = emptyList(),
            roadShield = step.roadShield()?.let {
                // A shield snapshot is built only when the step has a shield; otherwise roadShield
                // stays null.
                IngressRoadShieldSnapshot(imageUrl = it.imageUrl(), label = it.label())
            },
        )
    }
}
