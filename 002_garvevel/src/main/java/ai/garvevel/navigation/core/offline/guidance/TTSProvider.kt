package ai.garvevel.navigation.core.offline.guidance

/**
 * Interface for TTS implementations.
 * Consumers can implement their own for custom voices or other TTS engines.
 */
interface TTSProvider {
    /**
     * Speak and stop are all a custom voice engine must supply.
     */
    fun speak(text: String)
    fun stop()
}
