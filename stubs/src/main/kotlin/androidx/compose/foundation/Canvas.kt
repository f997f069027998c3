// Stand-in for androidx.compose.foundation.Canvas (compose-foundation, an Android library that
// needs the Android compose renderer): a view in the composition whose onDraw runs the DrawScope
// block on the Android canvas, at the view's size.
package androidx.compose.foundation

import android.content.Context
import android.graphics.Canvas as AndroidCanvas
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
    AndroidView(
        factory = { CanvasView(it) },
        modifier = modifier,
        update = {
            it.onDraw = onDraw
            it.invalidate()
        }
    )
}

private class CanvasView(context: Context) : View(context) {
    var onDraw: DrawScope.() -> Unit = {}

    override fun onDraw(canvas: AndroidCanvas) {
        super.onDraw(canvas)
        val scope = CanvasDrawScope(
            canvas,
            Size(width.toFloat(), height.toFloat()),
            resources.displayMetrics.density,
            resources.configuration.fontScale
        )
        scope.onDraw()
    }
}
