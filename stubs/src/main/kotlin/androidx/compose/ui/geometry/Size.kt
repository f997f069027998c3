// Stand-in for androidx.compose.ui.geometry.Size (compose-ui-geometry, an Android library here):
// a width and height in pixels.
package androidx.compose.ui.geometry

import androidx.compose.runtime.Immutable

@Immutable
data class Size(val width: Float, val height: Float) {
    companion object {
        val Zero = Size(0f, 0f)
    }
}
