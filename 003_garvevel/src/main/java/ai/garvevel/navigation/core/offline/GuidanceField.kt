/*
 * Keys for the owners and ownerEvidence maps of GuidanceEnvelope.
 */
package ai.garvevel.navigation.core.offline

enum class GuidanceField {
    MANEUVER, VOICE, BANNER, LANE, EXIT, ROAD_NAME, ROAD_REF, SIGN, DESTINATION,
    ROUNDABOUT_EXIT, MANEUVER_GROUP
}
