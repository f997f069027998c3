/*
 * A DrawerLayout that records where a touch goes down and ignores moves within the touch slop.
 * Once a move goes past the slop, it takes the gesture only when the drag is clearly horizontal,
 * so other gestures stay with the children. An IllegalArgumentException from the base class, in
 * either the intercept path or the touch path, is caught and reported as not handled.
 */
package ai.garvevel.navigation.developer.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.drawerlayout.widget.DrawerLayout

class CustomDrawerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : DrawerLayout(context, attrs, defStyle) {
    /**
     * This is the platform's scaled touch slop in pixels, read once for this context.
     */
    private val mTouchSlop: Int
    private var mLastMotionX = 0f
    private var mLastMotionY = 0f

    init {
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            val x = ev.x
            val y = ev.y
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    mLastMotionX = x
                    mLastMotionY = y
                }

                MotionEvent.ACTION_MOVE -> {
                    val xDiff = Math.abs(x - mLastMotionX).toInt()
                    val yDiff = Math.abs(y - mLastMotionY).toInt()
                    // Comparing squared distances avoids a square root. With a slop of 8 and diffs
                    // of 6 and 6, the sum is 72, which is above 64, so the touch counts as moved.
                    // Then 6 > 24 fails, so nothing is intercepted.
                    val xyDiff = xDiff * xDiff + yDiff * yDiff
                    val xMoved = xyDiff > mTouchSlop * mTouchSlop
                    // Once past the touch slop, only intercept clearly horizontal drags
                    if (xMoved) {
                        return xDiff > yDiff * 4
                    }
                }

                else -> {
                }
            }
            // Down events, moves still within the slop, and all other actions are left to
            // DrawerLayout's own logic.
            return super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // Returning false leaves the event with the children.
            return false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        try {
            return super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            return false
        }
    }
}
