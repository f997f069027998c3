// Stand-in for androidx.compose.ui.graphics.drawscope (compose-ui-graphics, an Android library
// here): the drawing receiver of Canvas, drawn onto an android.graphics.Canvas.
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import android.graphics.Canvas
import android.graphics.Paint

sealed class DrawStyle

object Fill : DrawStyle()

/**
 * Unlike compose-ui's Stroke, which also has miter, cap, join and pathEffect, this stub keeps only
 * width.
 */
class Stroke(val width: Float = 0f) : DrawStyle()

/**
 * Unlike compose-ui's DrawScope, which also draws circles, paths and images, this one has only
 * drawRect and drawLine.
 */
interface DrawScope : Density {
    /** The size of the area being drawn, in pixels. */
    val size: Size

    fun drawRect(
        color: Color,
        topLeft: Offset = Offset.Zero,
        size: Size = Size(this.size.width - topLeft.x, this.size.height - topLeft.y),
        alpha: Float = 1f,
        style: DrawStyle = Fill
    )

    fun drawLine(
        color: Color,
        start: Offset,
        end: Offset,
        strokeWidth: Float = 0f,
        alpha: Float = 1f
    )
}

/** A DrawScope that draws onto an Android canvas of the given size. */
class CanvasDrawScope(
    private val canvas: Canvas,
    override val size: Size,
    override val density: Float,
    override val fontScale: Float = 1f
) : DrawScope {

    private fun paint(color: Color, alpha: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        this.alpha = (this.alpha * alpha).toInt()
    }

    override fun drawRect(color: Color, topLeft: Offset, size: Size, alpha: Float, style: DrawStyle) {
        val paint = paint(color, alpha)
        if (style is Stroke) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = style.width
        }
        canvas.drawRect(topLeft.x, topLeft.y, topLeft.x + size.width, topLeft.y + size.height, paint)
    }

    override fun drawLine(color: Color, start: Offset, end: Offset, strokeWidth: Float, alpha: Float) {
        val paint = paint(color, alpha)
        paint.strokeWidth = strokeWidth
        canvas.drawLine(start.x, start.y, end.x, end.y, paint)
    }
}
