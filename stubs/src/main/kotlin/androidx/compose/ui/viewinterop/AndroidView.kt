// Stand-in for androidx.compose.ui.viewinterop.AndroidView (compose-ui, an Android library that
// needs the Android compose renderer). The view made by factory is a node of the stand-in
// ComposeView's composition: it is added to the host view, the modifier's view elements are
// applied to it, update runs when it changes or a state it read changes, and onRelease runs when
// it leaves.
package androidx.compose.ui.viewinterop

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import android.content.Context

@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    onRelease: (T) -> Unit = {},
    update: (T) -> Unit = {}
) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    // update runs again whenever a state it read changes, as in compose-ui.
    val updater = remember { UpdateObserver(view) }
    ComposeNode<View, ViewApplier>(
        factory = { view },
        update = {
            set(modifier) { applyModifier(this, it) }
            set(update) { updater.run(it) }
        }
    )
    DisposableEffect(view) {
        onDispose {
            updater.stop()
            onRelease(view)
        }
    }
}

/** Runs the update block while recording the states it reads, and again on the main looper when one changes. */
private class UpdateObserver<T : View>(private val view: T) {
    private val handler = Handler(Looper.getMainLooper())
    private val observer = SnapshotStateObserver { handler.post(it) }.also { it.start() }
    private var block: (T) -> Unit = {}
    private val onChanged: (T) -> Unit = { observe() }

    fun run(update: (T) -> Unit) {
        block = update
        observe()
    }

    private fun observe() {
        observer.observeReads(view, onChanged) { block(view) }
    }

    fun stop() {
        observer.stop()
        observer.clear()
    }
}

/** A modifier element that acts on the view it is applied to. */
interface ViewModifierElement : Modifier.Element {
    fun applyTo(view: View)
}

private fun applyModifier(view: View, modifier: Modifier) {
    modifier.foldIn(Unit) { _, element -> (element as? ViewModifierElement)?.applyTo(view) }
}

/** Places the views of a composition in the host view group, filling it. */
class ViewApplier(root: ViewGroup) : AbstractApplier<View>(root) {

    private val group: ViewGroup get() = current as ViewGroup

    override fun insertTopDown(index: Int, instance: View) {
    }

    override fun insertBottomUp(index: Int, instance: View) {
        (instance.parent as? ViewGroup)?.removeView(instance)
        group.addView(
            instance, index,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    override fun remove(index: Int, count: Int) {
        group.removeViews(index, count)
    }

    override fun move(from: Int, to: Int, count: Int) {
        val views = (0 until count).map { group.getChildAt(from + it) }
        group.removeViews(from, count)
        val target = if (to > from) to - count else to
        views.forEachIndexed { i, v -> group.addView(v, target + i) }
    }

    override fun onClear() {
        (root as ViewGroup).removeAllViews()
    }
}
