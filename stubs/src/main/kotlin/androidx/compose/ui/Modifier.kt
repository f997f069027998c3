// Stand-in for androidx.compose.ui.Modifier (compose-ui). The real compose-ui is an Android library
// (AAR) that needs the Android compose renderer; only the runtime runs here, so this keeps the
// modifier chain that the stand-in AndroidView/Canvas read.
package androidx.compose.ui

import androidx.compose.runtime.Stable

/** An ordered chain of elements; `Modifier` itself is the empty chain. */
@Stable
interface Modifier {

    /** Folds the elements from the outermost (first added) to the innermost. */
    fun <R> foldIn(initial: R, operation: (R, Element) -> R): R

    infix fun then(other: Modifier): Modifier =
        if (other === Modifier) this else CombinedModifier(this, other)

    interface Element : Modifier {
        override fun <R> foldIn(initial: R, operation: (R, Element) -> R): R = operation(initial, this)
    }

    companion object : Modifier {
        override fun <R> foldIn(initial: R, operation: (R, Element) -> R): R = initial
        override infix fun then(other: Modifier): Modifier = other
        override fun toString() = "Modifier"
    }
}

class CombinedModifier(private val outer: Modifier, private val inner: Modifier) : Modifier {
    override fun <R> foldIn(initial: R, operation: (R, Modifier.Element) -> R): R =
        inner.foldIn(outer.foldIn(initial, operation), operation)

    override fun equals(other: Any?) =
        other is CombinedModifier && outer == other.outer && inner == other.inner

    override fun hashCode() = outer.hashCode() + 31 * inner.hashCode()
}
