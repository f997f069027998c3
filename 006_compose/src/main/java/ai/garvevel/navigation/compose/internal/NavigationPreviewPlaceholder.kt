/*
 * Draws a filled box with a stroked border and an X across it, sized entirely by the modifier the
 * caller passes in, with every stroke sharing one colour and width.
 */
package ai.garvevel.navigation.compose.internal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun NavigationPreviewPlaceHolder(
    modifier: Modifier = Modifier,
    placeholderColor: Color = Color(0xFFD2D2D9),
    strokeWidthInDp:Int = 5,
    strokeColor:Color = Color.Blue
) {
    // The background goes on through the modifier, so it is painted under the strokes; without a
    // size in the modifier the canvas can measure to zero and show nothing.
    Canvas(modifier = modifier.background(placeholderColor)) {
        val width = size.width
        val height = size.height

        // Outline the bounds, then draw both diagonals to form an X
        drawRect(color = strokeColor, topLeft = Offset.Zero, size = size, style = Stroke(width = strokeWidthInDp.dp.toPx()))
        // Top-right to bottom-left; the stroke width converts from dp using the current density,
        // so 5 dp at density 2 gives 10 px.
        drawLine(
            color = strokeColor,
            start = Offset(width, 0f),
            end = Offset(0f, height),
            strokeWidth = strokeWidthInDp.dp.toPx()
        )
        drawLine(
            color = strokeColor,
            start = Offset(0f, 0f),
            end = Offset(width, height),
            strokeWidth = strokeWidthInDp.dp.toPx()
        )

    }
}
