/*
 * Computes a fingerprint of a route held for offline rerouting by writing the route, its legs,
 * steps, maneuvers, voice and banner instructions, intersections and lanes into one
 * TaggedRecordWriter and hashing the whole buffer with SHA-256. make starts the walk, and the
 * append* extension functions recurse depth-first, each building its keys from the dotted name its
 * parent hands down, so each key records where its value sits in the tree. The active leg index
 * and the encoded active geometry go into the same record as the route. Any change to a written
 * value, a key or the order of writes changes the hashed text, so the order of calls is part of
 * the result.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.DirectionsRoute
import ai.garvevel.kits.directions.models.IntersectionLanes
import ai.garvevel.kits.directions.models.LegAnnotation
import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.StepIntersection
import ai.garvevel.kits.directions.models.StepManeuver
import ai.garvevel.kits.directions.models.instruction.BannerComponents
import ai.garvevel.kits.directions.models.instruction.BannerInstructions
import ai.garvevel.kits.directions.models.instruction.BannerText
import ai.garvevel.kits.directions.models.instruction.BannerView
import ai.garvevel.kits.directions.models.instruction.VoiceInstructions
import ai.garvevel.navigation.internal.core.PolylineCodec
import ai.garvevel.navigation.internal.core.RouteGeometryIndex
import ai.garvevel.navigation.internal.core.TaggedRecordWriter

import java.security.MessageDigest

/**
 * Holds no state; each call to make creates its own writer, so separate calls share nothing.
 */
internal object FrozenRouteFingerprint {

    /**
     * Returns the lowercase hex SHA-256 of the record. A route with a different active leg or
     * active geometry gets a different fingerprint even when the route itself is unchanged.
     */
    fun make(baseRoute: DirectionsRoute, activeLegIndex: Int, activeGeometry: RouteGeometryIndex): String {
        val legs = baseRoute.legs() ?: emptyList()
        // A route with null or empty legs always fails here with IllegalArgumentException, because
        // legs.indices is then empty.
        require(activeLegIndex in legs.indices)
        // run makes the writer the receiver, so the append* extensions can be called directly and
        // the last expression, the hex string, is returned. Each digest byte is masked with 0xff
        // before formatting, so byte -1 gives "ff" rather than a sign-extended value, and the 32
        // digest bytes give 64 characters.
        return TaggedRecordWriter().run {
            // The schema tag is written first, so changing its text changes every fingerprint.
            writeTypedEntry("schema", "S", "frozen-route-v2")
            writeTypedEntry("active_leg_index", "I", activeLegIndex.toString())
            writeTypedEntry(
                "active_geometry",
                "S",
                PolylineCodec.encode(activeGeometry.points),
            )
            writeTypedEntry("route.route_index", "S", baseRoute.routeIndex())
            writeDouble("route.distance", baseRoute.distance())
            writeDouble("route.duration", baseRoute.duration())
            writeTypedEntry("route.geometry", "S", baseRoute.geometry())
            writeDouble("route.weight", baseRoute.weight())
            writeTypedEntry("route.weight_name", "S", baseRoute.weightName())
            writeTypedEntry(
                "route.voice_language",
                "S",
                baseRoute.voiceLanguage(),
            )
            writeIntList("route.congestion", baseRoute.congestion())
            // The lambda receives a name for each element derived from "route.legs" and writes
            // that leg under it. appendLeg does the same for its steps, so keys nest as deep as
            // the model does.
            writeList("route.legs", legs) { baseName, leg ->
                appendLeg(baseName, leg)
            }
            // Hex-encoded SHA-256 of the serialized route record
            MessageDigest.getInstance("SHA-256")
                .digest(buffer.toString().toByteArray(Charsets.UTF_8))
                .joinToString("") { byte ->
                    "%02x".format(byte.toInt() and 0xff)
                }
        }
    }

    /**
     * Distance and duration go through writeNullableDouble because rawDistance and rawDuration are
     * read with safe calls. The annotation is written before the step list, so leg-level keys come
     * ahead of the nested step entries in the hashed text.
     */
    fun TaggedRecordWriter.appendLeg(baseName: String, leg: RouteLeg) {
        writeNullableDouble("$baseName.distance", leg.rawDistance()?.value)
        writeNullableDouble("$baseName.duration", leg.rawDuration()?.value)
        writeTypedEntry(
            "$baseName.summary",
            "S",
            leg.summary(),
        )
        appendLegAnnotation("$baseName.annotation", leg.annotation())
        writeList("$baseName.steps", leg.steps()) { stepName, step ->
            appendStep(stepName, step)
        }
    }

    /**
     * Writes the scalar step fields first, then the optional road shield, the maneuver, and the
     * voice, banner and intersection lists. Keep this order, because the fingerprint hashes the
     * text in the order it is written.
     */
    fun TaggedRecordWriter.appendStep(baseName: String, step: LegStep) {
        writeNullableDouble("$baseName.distance", step.rawDistance()?.value)
        writeNullableDouble("$baseName.duration", step.rawDuration()?.value)
        writeDouble("$baseName.weight", step.weight())
        writeTypedEntry(
            "$baseName.geometry",
            "S",
            step.geometry(),
        )
        writeTypedEntry(
            "$baseName.name",
            "S",
            step.name(),
        )
        writeTypedEntry(
            "$baseName.ref",
            "S",
            step.ref(),
        )
        writeTypedEntry(
            "$baseName.destinations",
            "S",
            step.destinations(),
        )
        writeTypedEntry(
            "$baseName.mode",
            "S",
            step.mode(),
        )
        writeTypedEntry(
            "$baseName.pronunciation",
            "S",
            step.pronunciation(),
        )
        writeTypedEntry(
            "$baseName.rotary_name",
            "S",
            step.rotaryName(),
        )
        writeTypedEntry(
            "$baseName.rotary_pronunciation",
            "S",
            step.rotaryPronunciation(),
        )
        writeTypedEntry(
            "$baseName.driving_side",
            "S",
            step.drivingSide(),
        )
        writeTypedEntry(
            "$baseName.exits",
            "S",
            step.exits(),
        )
        val roadShield = step.roadShield()
        // The presence flag is written even when the shield is null, so a missing shield and a
        // shield whose image URL and label are both null produce different records.
        writeBoolean("$baseName.road_shield", roadShield != null)
        if (roadShield != null) {
            writeTypedEntry(
                "$baseName.road_shield.image_url",
                "S",
                roadShield.imageUrl(),
            )
            writeTypedEntry(
                "$baseName.road_shield.label",
                "S",
                roadShield.label(),
            )
        }
        // The maneuver is written without a presence flag, unlike the road shield, the annotation
        // and the banner parts.
        appendManeuver("$baseName.maneuver", step.maneuver())
        writeList("$baseName.voice", step.voiceInstructions()) { v, instruction ->
            appendVoiceInstructions(v, instruction)
        }
        writeList("$baseName.banner", step.bannerInstructions()) { b, instruction ->
            appendBannerInstructions(b, instruction)
        }
        writeList("$baseName.intersections", step.intersections()) { i, intersection ->
            appendIntersection(i, intersection)
        }
    }

    fun TaggedRecordWriter.appendLegAnnotation(
        baseName: String,
        annotation: LegAnnotation?,
    ) {
        // The flag uses the bare baseName as its key, and child keys extend it. The flag records
        // whether entries such as "x.distance" follow at all, so a missing annotation differs from
        // one whose lists are empty.
        writeBoolean(baseName, annotation != null)
        if (annotation == null) return
        writeDoubleList("$baseName.distance", annotation.distance())
        writeDoubleList("$baseName.duration", annotation.duration())
        writeDoubleList("$baseName.speed", annotation.speed())
        writeStringList("$baseName.congestion", annotation.congestion())
    }

    /**
     * The location goes through writePoint, and the three bearings through writeDouble.
     */
    fun TaggedRecordWriter.appendManeuver(
        baseName: String,
        maneuver: StepManeuver,
    ) {
        writePoint("$baseName.location", maneuver.location())
        writeDouble("$baseName.bearing_before", maneuver.bearingBefore())
        writeDouble("$baseName.bearing", maneuver.bearing())
        writeDouble("$baseName.bearing_after", maneuver.bearingAfter())
        writeTypedEntry(
            "$baseName.instruction",
            "S",
            maneuver.instruction(),
        )
        writeTypedEntry(
            "$baseName.display_instruction",
            "S",
            maneuver.displayInstruction(),
        )
        writeTypedEntry(
            "$baseName.type",
            "S",
            maneuver.type(),
        )
        writeTypedEntry(
            "$baseName.modifier",
            "S",
            maneuver.modifier(),
        )
        writeBoolean("$baseName.muted", maneuver.muted())
        writeInt("$baseName.exit", maneuver.exit())
        // These entries are keyed under the maneuver prefix, so they stay distinct from the step's
        // own voice list even when both hold equal instructions.
        writeList("$baseName.voice", maneuver.voiceInstructions()) { v, instruction ->
            appendVoiceInstructions(v, instruction)
        }
    }

    /**
     * Both the plain announcement and the SSML announcement are hashed, so a change to either one
     * alone changes the fingerprint.
     */
    fun TaggedRecordWriter.appendVoiceInstructions(
        baseName: String,
        instructions: VoiceInstructions,
    ) {
        writeDouble("$baseName.distance", instructions.distanceAlongGeometry())
        writeTypedEntry(
            "$baseName.unit",
            "S",
            instructions.unit(),
        )
        writeTypedEntry(
            "$baseName.announcement",
            "S",
            instructions.announcement(),
        )
        writeTypedEntry(
            "$baseName.ssml",
            "S",
            instructions.ssmlAnnouncement(),
        )
    }

    fun TaggedRecordWriter.appendBannerInstructions(
        baseName: String,
        instructions: BannerInstructions,
    ) {
        // Here distanceAlongGeometry goes through writeNullableDouble, while voice instructions
        // use writeDouble.
        writeNullableDouble(
            "$baseName.distance",
            instructions.distanceAlongGeometry(),
        )
        // primary, secondary, sub and view each write their own presence flag, so a banner with
        // only a primary text still writes a false entry for each of the other three.
        appendBannerText("$baseName.primary", instructions.primary())
        appendBannerText("$baseName.secondary", instructions.secondary())
        appendBannerText("$baseName.sub", instructions.sub())
        appendBannerView("$baseName.view", instructions.view())
    }

    fun TaggedRecordWriter.appendBannerText(
        baseName: String,
        text: BannerText?,
    ) {
        // Uses the same flag-then-fields pattern as appendLegAnnotation, with the flag stored
        // under the bare prefix.
        writeBoolean(baseName, text != null)
        if (text == null) return
        writeTypedEntry(
            "$baseName.text",
            "S",
            text.text(),
        )
        writeTypedEntry(
            "$baseName.instruction",
            "S",
            text.instruction(),
        )
        writeTypedEntry(
            "$baseName.type",
            "S",
            text.type(),
        )
        writeTypedEntry(
            "$baseName.modifier",
            "S",
            text.modifier(),
        )
        writeDouble("$baseName.degrees", text.degrees())
        writeTypedEntry(
            "$baseName.driving_side",
            "S",
            text.drivingSide(),
        )
        // Components of the primary, secondary and sub texts are all written by
        // appendBannerComponents, under keys that begin with this text's prefix.
        writeList(
            "$baseName.components",
            text.components(),
        ) { b, component -> appendBannerComponents(b, component) }
    }

    fun TaggedRecordWriter.appendBannerView(
        baseName: String,
        view: BannerView?,
    ) {
        // A view writes its own presence flag and then only text, type, modifier and components.
        // Unlike BannerText, it writes no degrees, driving side or instruction.
        writeBoolean(baseName, view != null)
        if (view == null) return
        writeTypedEntry(
            "$baseName.text",
            "S",
            view.text(),
        )
        writeTypedEntry(
            "$baseName.type",
            "S",
            view.type(),
        )
        writeTypedEntry(
            "$baseName.modifier",
            "S",
            view.modifier(),
        )
        writeList(
            "$baseName.components",
            view.components(),
        ) { b, component -> appendBannerComponents(b, component) }
    }

    /**
     * Text fields go through writeTypedEntry with tag "S", the priority goes through writeInt, and
     * the directions go through writeStringList.
     */
    fun TaggedRecordWriter.appendBannerComponents(
        baseName: String,
        components: BannerComponents,
    ) {
        writeTypedEntry(
            "$baseName.text",
            "S",
            components.text(),
        )
        writeTypedEntry(
            "$baseName.type",
            "S",
            components.type(),
        )
        writeTypedEntry(
            "$baseName.sub_type",
            "S",
            components.subType(),
        )
        writeTypedEntry(
            "$baseName.abbreviation",
            "S",
            components.abbreviation(),
        )
        writeInt(
            "$baseName.abbreviation_priority",
            components.abbreviationPriority(),
        )
        writeTypedEntry(
            "$baseName.image_base_url",
            "S",
            components.imageBaseUrl(),
        )
        writeTypedEntry(
            "$baseName.image_url",
            "S",
            components.imageUrl(),
        )
        writeStringList("$baseName.directions", components.directions())
        writeBoolean("$baseName.active", components.active())
        writeTypedEntry(
            "$baseName.reference",
            "S",
            components.reference(),
        )
    }

    /**
     * Lanes are nested under the intersection's prefix, so each lane's keys carry both its own
     * index and the intersection's.
     */
    fun TaggedRecordWriter.appendIntersection(
        baseName: String,
        intersection: StepIntersection,
    ) {
        writePoint("$baseName.location", intersection.location())
        writeIntList("$baseName.bearings", intersection.bearings())
        writeStringList("$baseName.classes", intersection.classes())
        writeBooleanList("$baseName.entry", intersection.entry())
        // The Kotlin keyword in has to be written in backticks when it is used as a method name.
        writeInt("$baseName.in", intersection.`in`())
        writeInt("$baseName.out", intersection.out())
        writeList("$baseName.lanes", intersection.lanes()) { b, lane ->
            appendIntersectionLanes(b, lane)
        }
    }

    fun TaggedRecordWriter.appendIntersectionLanes(
        baseName: String,
        lanes: IntersectionLanes,
    ) {
        // valid and active are written before the indications, and that order feeds the hash.
        writeBoolean("$baseName.valid", lanes.valid())
        writeBoolean("$baseName.active", lanes.active())
        writeTypedEntry(
            "$baseName.valid_indication",
            "S",
            lanes.validIndication(),
        )
        writeStringList("$baseName.indications", lanes.indications())
    }
}
