package ai.garvevel.navigation.core.offline.bamboo

/**
 * Options for offline Bamboo navigation.
 *
 * @property lang The language, optional default "en"
 * @property unit The unit system, optional default metric
 * @property enableVoiceInstruction Whether to enable the voice instruction
 * @property mergeTurnDistanceMeters The distance to merge the turn instruction, optional default 100m
 * @property mergeUTurnDistanceMeters The distance to merge the u-turn instruction, optional default 250m
 * @property mergeArriveDistanceMeters The distance to merge the arrive instruction, optional default 250m
 * @property voiceInstructionAdvanceDistanceMeters The distance to advance the voice instruction, optional default 200m
 * @property voiceInstructionAdvanceDistanceFeet The distance to advance the voice instruction, optional default 650ft
 * @property countryCode The session's country code, optional default empty
 */
data class BambooOptions(
        val lang: String = "en",
        val unit: UnitSystem = UnitSystem.METRIC,
        val enableVoiceInstruction: Boolean = true,
        val mergeTurnDistanceMeters: Int = 100,
        val mergeUTurnDistanceMeters: Int = 250,
        val mergeArriveDistanceMeters: Int = 250,
        val voiceInstructionAdvanceDistanceMeters: Int = 200,
        val voiceInstructionAdvanceDistanceFeet: Int = 650,
        val countryCode: String = ""
)
