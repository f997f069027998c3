/*
 * Holds the guidance settings sent to the native routing engine and gives them three consistent
 * views: a JSON object for native, a hex fingerprint, and value-based equality. Only language,
 * unit, country code and flexible mode come from the constructor. The remaining fields are fixed
 * initialisers, so every instance carries the same values for them. All of these views, plus
 * toString, walk the same twelve fields. Any field added later must be added to each of them, or
 * two configs could compare equal yet hash or fingerprint differently.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.bamboo.UnitSystem
import org.json.JSONObject
import java.util.Locale

/**
 * Typed guidance/geometry configuration passed to the native routing engine.
 *
 * These values map to the native guidance config keys and control the
 * geometry output, maneuver merge thresholds, and voice advance distances.
 *
 * [fingerprint] deterministically covers all semantic fields.
 *
 * @param language Language for turn-by-turn instruction text.
 * @param unit Unit system for distances in instructions (metric / imperial).
 * @param countryCode Country code forwarded to native as country_code.
 * @param flexibleMode Forwarded to native as flexible_mode. Default false.
 */
class NativeGuidanceConfig @JvmOverloads constructor(
    val language: String = "en",
    val unit: UnitSystem = UnitSystem.METRIC,
    val countryCode: String = "",
    val flexibleMode: Boolean = false,
) {
    /** Route geometry encoding format. Defaults to "polyline6". */
    val geometryOutput: String = "polyline6"
    /** Near-straight turn merge threshold in meters. Default 100. */
    val mergeTurnDistanceMeters: Int = 100
    /** Near-straight U-turn merge threshold in meters. Default 250. */
    val mergeUTurnDistanceMeters: Int = 250
    /** Near-straight destination merge threshold in meters. Default 250. */
    val mergeArriveDistanceMeters: Int = 250
    /** Preferred TTS advance distance in metric units. Default 200. */
    val voiceInstructionAdvanceDistanceMeters: Int = 200
    /** Preferred TTS advance distance in imperial units. Default 650. */
    val voiceInstructionAdvanceDistanceFeet: Int = 650
    /** Forwarded as fork_bearing_lower_bound to native. Default 10. */
    val forkBearingLowerBound: Int = 10
    /** Forwarded as enable_voice_instruction to native. Default true. */
    val enableVoiceInstruction: Boolean = true

    /** Converts to the native guidance JSON object. */
    internal fun toJson(): JSONObject {
        // The when has no else branch, so it must cover every UnitSystem value. A new unit needs a
        // branch here and in fingerprint, and the two strings must stay identical.
        val unitStr = when (unit) {
            UnitSystem.METRIC -> "metric"
            UnitSystem.IMPERIAL -> "imperial"
        }
        // JSONObject.put returns the same object, which allows chaining. The snake_case keys are
        // the names the native side reads. Booleans go in as JSON booleans, while the fingerprint
        // encodes them as 1 or 0.
        return JSONObject()
            .put("language", language)
            .put("unit", unitStr)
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
    }

    /**
     * Deterministic fingerprint of all semantic fields.
     *
     * Algorithm: FNV-1a over the pipe-joined field values, then left-zero-padded
     * to 16 hex digits and lowercased.
     *
     * The [forkBearingLowerBound] field is always included regardless of
     * [flexibleMode].
     */
    val fingerprint: String
        get() {
            // This duplicates the mapping in toJson. If the two diverged, the fingerprint would no
            // longer describe what is actually sent.
            val unitStr = when (unit) {
                UnitSystem.METRIC -> "metric"
                UnitSystem.IMPERIAL -> "imperial"
            }
            // With defaults the joined string is
            // "en|metric||polyline6|100|250|250|200|650|10|0|1". The empty country code leaves two
            // pipes side by side, and the booleans appear as 0 and 1 in field order.
            val pre = listOf(
                language, unitStr, countryCode, geometryOutput,
                mergeTurnDistanceMeters, mergeUTurnDistanceMeters,
                mergeArriveDistanceMeters,
                voiceInstructionAdvanceDistanceMeters, voiceInstructionAdvanceDistanceFeet,
                forkBearingLowerBound,
                if (flexibleMode) 1 else 0,
                if (enableVoiceInstruction) 1 else 0,
            ).joinToString("|")
            
            // FNV-1a hash
            var hash: Long = -0x340d631b7bdddcdbL
            // The hash runs over the UTF-8 bytes, not chars, so non-ASCII language or country
            // codes hash the same on every platform.
            for (byte in pre.toByteArray(Charsets.UTF_8)) {
                // Kotlin bytes are signed. Masking with 0xFF stops a byte such as 0xC3 (-61) from
                // sign-extending into the upper 56 bits before the XOR.
                hash = hash xor (byte.toLong() and 0xFF)
                // Long multiplication wraps around modulo 2^64, which is the arithmetic FNV-1a
                // expects, so overflow here is intended.
                hash *= 0x100000001b3L
            }
            // Treating the hash as unsigned keeps a negative Long from printing with a minus sign.
            // padStart restores leading zeros, so a hash of 0xabc becomes "0000000000000abc" and
            // the result is always 16 characters.
            val full = java.lang.Long.toUnsignedString(hash, 16).padStart(16, '0')
            // Using a fixed locale keeps the output independent of the device's default locale.
            return full.lowercase(Locale.US)
        }

    /**
     * This lists the same fields that equals compares, so two configs with equal text are also
     * equal.
     */
    override fun toString() =
        "NativeGuidanceConfig(language=$language, unit=$unit, countryCode=$countryCode, " +
            "geometryOutput=$geometryOutput, mergeTurnDistanceMeters=$mergeTurnDistanceMeters, " +
            "mergeUTurnDistanceMeters=$mergeUTurnDistanceMeters, mergeArriveDistanceMeters=$mergeArriveDistanceMeters, " +
            "voiceInstructionAdvanceDistanceMeters=$voiceInstructionAdvanceDistanceMeters, " +
            "voiceInstructionAdvanceDistanceFeet=$voiceInstructionAdvanceDistanceFeet, " +
            "forkBearingLowerBound=$forkBearingLowerBound, flexibleMode=$flexibleMode, " +
            "enableVoiceInstruction=$enableVoiceInstruction)"

    /**
     * This folds in exactly the fields that equals compares, in the same order, with the usual 31
     * multiplier. That keeps equal configs hashing equal when used as map keys.
     */
    override fun hashCode(): Int {
        var result = language.hashCode()
        result = 31 * result + unit.hashCode()
        result = 31 * result + countryCode.hashCode()
        result = 31 * result + geometryOutput.hashCode()
        result = 31 * result + mergeTurnDistanceMeters.hashCode()
        result = 31 * result + mergeUTurnDistanceMeters.hashCode()
        result = 31 * result + mergeArriveDistanceMeters.hashCode()
        result = 31 * result + voiceInstructionAdvanceDistanceMeters.hashCode()
        result = 31 * result + voiceInstructionAdvanceDistanceFeet.hashCode()
        result = 31 * result + forkBearingLowerBound.hashCode()
        result = 31 * result + flexibleMode.hashCode()
        result = 31 * result + enableVoiceInstruction.hashCode()
        return result
    }

    /**
     * This is plain field-by-field comparison. The fixed fields are included even though they
     * never differ between instances today.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NativeGuidanceConfig) return false
        return language == other.language &&
            unit == other.unit &&
            countryCode == other.countryCode &&
            geometryOutput == other.geometryOutput &&
            mergeTurnDistanceMeters == other.mergeTurnDistanceMeters &&
            mergeUTurnDistanceMeters == other.mergeUTurnDistanceMeters &&
            mergeArriveDistanceMeters == other.mergeArriveDistanceMeters &&
            voiceInstructionAdvanceDistanceMeters == other.voiceInstructionAdvanceDistanceMeters &&
            voiceInstructionAdvanceDistanceFeet == other.voiceInstructionAdvanceDistanceFeet &&
            forkBearingLowerBound == other.forkBearingLowerBound &&
            flexibleMode == other.flexibleMode &&
            enableVoiceInstruction == other.enableVoiceInstruction
    }

}
