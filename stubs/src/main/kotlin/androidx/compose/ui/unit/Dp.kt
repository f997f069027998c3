// Stand-in for androidx.compose.ui.unit.Dp (compose-ui-unit, an Android library here): a length
// in density-independent pixels, turned into pixels by a Density.
package androidx.compose.ui.unit

import androidx.compose.runtime.Immutable

@Immutable
@JvmInline
value class Dp(val value: Float) {
    override fun toString() = "$value.dp"
}

inline val Int.dp: Dp get() = Dp(this.toFloat())

inline val Float.dp: Dp get() = Dp(this)
