package ai.garvevel.navigation.core.offline.guidance

/**
 * TTS configuration for voice guidance.
 *
 * @param enabled Whether TTS is active.
 * @param preAnnounceDistanceMeters Distance before maneuver to speak (meters).
 * @param language BCP-47 language tag for speech (e.g. "en-US").
 */
data class TTSConfig(
    val enabled: Boolean = false,
    val preAnnounceDistanceMeters: Double = 80.0,
    val language: String = "en-US",
)
