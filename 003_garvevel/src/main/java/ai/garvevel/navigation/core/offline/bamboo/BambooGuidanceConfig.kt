/*
 * Holds a route's guidance settings and offers three views of them: a JSON object with snake_case
 * keys, a hex fingerprint, and the list of keys that differ from another config. All three cover
 * the same twelve fields, and unit is written as "imperial" for IMPERIAL and "metric" for every
 * other value. A field added to the class must be added to all three to keep them in step.
 */
package ai.garvevel.navigation.core.offline.bamboo

import org.json.JSONObject
import java.util.Locale

/**
 * Route-scoped immutable guidance configuration forwarded to Valhalla Bamboo.
 */
data class BambooGuidanceConfig(
    val language: String = "en",
    val unit: UnitSystem = UnitSystem.METRIC,
    val countryCode: String = "",
    val geometryOutput: String = "polyline6",
    val mergeTurnDistanceMeters: Int = 100,
    val mergeUTurnDistanceMeters: Int = 250,
    val mergeArriveDistanceMeters: Int = 250,
    val voiceInstructionAdvanceDistanceMeters: Int = 200,
    val voiceInstructionAdvanceDistanceFeet: Int = 650,
    val forkBearingLowerBound: Int = 10,
    val flexibleMode: Boolean = false,
    val enableVoiceInstruction: Boolean = true,
) {
    /**
     * JSONObject.put returns the same object, so the calls chain, and each call to toJson builds a
     * fresh object.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("language", language)
        .put("unit", if (unit == UnitSystem.IMPERIAL) "imperial" else "metric")
        .put("country_code", countryCode)
        .put("geometry_output", geometryOutput)
        .put("merge_turn_distance_m", mergeTurnDistanceMeters)
        .put("merge_uturn_distance_m", mergeUTurnDistanceMeters)
        .put("merge_arrive_distance_m", mergeArriveDistanceMeters)
        .put("voice_advance_distance_m", voiceInstructionAdvanceDistanceMeters)
        .put("voice_advance_distance_ft", voiceInstructionAdvanceDistanceFeet)
        .put("fork_bearing_lower_bound", forkBearingLowerBound)
        .put("flexible_mode", flexibleMode)
        .put("enable_voice_instruction", enableVoiceInstruction)

    /**
     * 64-bit FNV-1a hash of all fields, as 16 lowercase hex digits.
     */
    fun fingerprint(): String {
        // Values are joined with "|" in a fixed order, with booleans written as 1 or 0; the
        // default config gives "en|metric||polyline6|100|250|250|200|650|10|0|1". Reordering these
        // values changes every fingerprint.
        val payload = listOf(
            language,
            if (unit == UnitSystem.IMPERIAL) "imperial" else "metric",
            countryCode,
            geometryOutput,
            mergeTurnDistanceMeters,
            mergeUTurnDistanceMeters,
            mergeArriveDistanceMeters,
            voiceInstructionAdvanceDistanceMeters,
            voiceInstructionAdvanceDistanceFeet,
            forkBearingLowerBound,
            if (flexibleMode) 1 else 0,
            if (enableVoiceInstruction) 1 else 0,
        ).joinToString("|")
        // This is the FNV-1a 64-bit offset basis written in signed Long form, and 1099511628211
        // below is the FNV prime.
        var hash = -0x340d631b7bdddcdbL
        payload.toByteArray(Charsets.UTF_8).forEach { byte ->
            hash = hash xor (byte.toLong() and 0xff)
            // Long multiplication wraps on overflow, giving the modulo 2^64 arithmetic that FNV
            // expects.
            hash *= 1099511628211L
        }
        // toUnsignedString reads the hash as unsigned, and padStart restores leading zeros so the
        // result is always exactly 16 characters.
        return java.lang.Long.toUnsignedString(hash, 16).padStart(16, '0').lowercase(Locale.US)
    }

    /**
     * Returns the JSON key names of the differing fields in toJson order, or an empty list when
     * all twelve match; unit is compared as an enum.
     */
    fun conflictingFields(other: BambooGuidanceConfig): List<String> =
        buildList {
            if (language != other.language) add("language")
            if (unit != other.unit) add("unit")
            if (countryCode != other.countryCode) add("country_code")
            if (geometryOutput != other.geometryOutput) add("geometry_output")
            if (mergeTurnDistanceMeters != other.mergeTurnDistanceMeters) add("merge_turn_distance_m")
            if (mergeUTurnDistanceMeters != other.mergeUTurnDistanceMeters) add("merge_uturn_distance_m")
            if (mergeArriveDistanceMeters != other.mergeArriveDistanceMeters) add("merge_arrive_distance_m")
            if (voiceInstructionAdvanceDistanceMeters != other.voiceInstructionAdvanceDistanceMeters) add("voice_advance_distance_m")
            if (voiceInstructionAdvanceDistanceFeet != other.voiceInstructionAdvanceDistanceFeet) add("voice_advance_distance_ft")
            if (forkBearingLowerBound != other.forkBearingLowerBound) add("fork_bearing_lower_bound")
            if (flexibleMode != other.flexibleMode) add("flexible_mode")
            if (enableVoiceInstruction != other.enableVoiceInstruction) add("enable_voice_instruction")
        }
}
