// Stand-in for androidx.compose.ui.unit.Density (compose-ui-unit, an Android library here): the
// screen density that converts Dp into pixels.
package androidx.compose.ui.unit

import androidx.compose.runtime.Stable

@Stable
interface Density {
    val density: Float
    val fontScale: Float

    fun Dp.toPx(): Float = value * density
}

fun Density(density: Float, fontScale: Float = 1f): Density = DensityImpl(density, fontScale)

private data class DensityImpl(override val density: Float, override val fontScale: Float) : Density
