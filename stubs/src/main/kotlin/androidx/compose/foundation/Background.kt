// Stand-in for androidx.compose.foundation.background (compose-foundation, an Android library that
// needs the Android compose renderer): paints the view of AndroidView/Canvas in a colour.
package androidx.compose.foundation

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.ViewModifierElement

fun Modifier.background(color: Color): Modifier = this then BackgroundElement(color)

private data class BackgroundElement(val color: Color) : ViewModifierElement {
    override fun applyTo(view: View) {
        view.setBackgroundColor(color.toArgb())
    }
}
