/*
 * Pairs the voice and banner lists from one run; toString labels both lists as Result.
 */
package ai.garvevel.navigation.internal.core

/** Voice and banner lists produced together. */
data class VoiceAndBannerResult(val voice: ArrayList<Any?>, val banners: ArrayList<Any?>) {
    override fun toString(): String = "Result(voice=$voice, banners=$banners)"
}
