// Stand-in for androidx.compose.ui.graphics.Color (compose-ui-graphics, an Android library here):
// an sRGB colour kept as its 0xAARRGGBB value.
package androidx.compose.ui.graphics

import androidx.compose.runtime.Immutable

@Immutable
@JvmInline
value class Color(val value: Long) {
    companion object {
        val Black = Color(0xFF000000)
        val White = Color(0xFFFFFFFF)
        val Red = Color(0xFFFF0000)
        val Green = Color(0xFF00FF00)
        val Blue = Color(0xFF0000FF)
        val Transparent = Color(0x00000000)
    }
}

/** The colour as an Android colour int. */
fun Color.toArgb(): Int = value.toInt()
