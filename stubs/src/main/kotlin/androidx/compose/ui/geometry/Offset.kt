// Stand-in for androidx.compose.ui.geometry.Offset (compose-ui-geometry, an Android library here):
// a point in pixels.
package androidx.compose.ui.geometry

import androidx.compose.runtime.Immutable

@Immutable
data class Offset(val x: Float, val y: Float) {
    companion object {
        val Zero = Offset(0f, 0f)
    }
}
