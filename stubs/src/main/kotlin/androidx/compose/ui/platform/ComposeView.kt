// Stand-in for androidx.compose.ui.platform.ComposeView (compose-ui, an Android library that needs
// the Android compose renderer). It hosts a composition of the real runtime in a FrameLayout: a
// Recomposer on the main looper (state written outside a snapshot is sent to it there, as
// compose-ui does), the Android composition locals, and views emitted by AndroidView added as its
// children. The composition is disposed by disposeComposition() or when the view leaves its
// window.
package androidx.compose.ui.platform

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.viewinterop.ViewApplier
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

class ComposeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var scope: CoroutineScope? = null
    private var recomposer: Recomposer? = null
    private var composition: Composition? = null

    /** Sets the content of this view, composing it at once. */
    fun setContent(content: @Composable () -> Unit) {
        val composition = composition ?: createComposition().also { composition = it }
        val density = Density(resources.displayMetrics.density, resources.configuration.fontScale)
        val layoutDirection =
            if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl
            else LayoutDirection.Ltr
        val lifecycleOwner = context.findLifecycleOwner()
            ?: error("ComposeView needs a LifecycleOwner context (an activity)")
        composition.setContent {
            CompositionLocalProvider(
                LocalContext provides context,
                LocalLifecycleOwner provides lifecycleOwner,
                LocalDensity provides density,
                LocalLayoutDirection provides layoutDirection,
                content = content
            )
        }
    }

    /** Disposes the composition: its effects end and the views it added are released. */
    fun disposeComposition() {
        composition?.dispose()
        composition = null
        recomposer?.cancel()
        recomposer = null
        scope?.cancel()
        scope = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposeComposition()
    }

    private fun createComposition(): Composition {
        GlobalSnapshotManager.ensureStarted()
        val handler = Handler(Looper.getMainLooper())
        val context: CoroutineContext = HandlerDispatcher(handler) + HandlerFrameClock(handler)
        val scope = CoroutineScope(SupervisorJob() + context).also { scope = it }
        val recomposer = Recomposer(scope.coroutineContext).also { recomposer = it }
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
        return Composition(ViewApplier(this), recomposer)
    }

    private tailrec fun Context.findLifecycleOwner(): LifecycleOwner? = when (this) {
        is LifecycleOwner -> this
        is ContextWrapper -> baseContext?.findLifecycleOwner()
        else -> null
    }

    /** Sends the changes of states written outside a snapshot to the recomposers, on the main looper. */
    private object GlobalSnapshotManager {
        private val started = AtomicBoolean(false)
        private val scheduled = AtomicBoolean(false)

        fun ensureStarted() {
            if (started.compareAndSet(false, true)) {
                Snapshot.registerGlobalWriteObserver {
                    if (scheduled.compareAndSet(false, true)) {
                        Handler(Looper.getMainLooper()).post {
                            scheduled.set(false)
                            Snapshot.sendApplyNotifications()
                        }
                    }
                }
            }
        }
    }

    /** Runs coroutines on the main looper. */
    private class HandlerDispatcher(private val handler: Handler) : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            handler.post(block)
        }
    }

    /** A frame is the next turn of the main looper. */
    private class HandlerFrameClock(private val handler: Handler) : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
            suspendCancellableCoroutine { continuation ->
                val frame = Runnable { continuation.resumeWith(runCatching { onFrame(System.nanoTime()) }) }
                handler.post(frame)
                continuation.invokeOnCancellation { handler.removeCallbacks(frame) }
            }
    }
}
