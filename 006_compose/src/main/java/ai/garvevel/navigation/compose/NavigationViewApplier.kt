/*
 * Applies Compose changes to a NavigationViewNode tree, inserting bottom-up and firing each node's
 * onAttached, onRemoved or onClear hook as the tree changes.
 */
package ai.garvevel.navigation.compose

import androidx.compose.runtime.AbstractApplier

public class NavigationViewApplier : AbstractApplier<NavigationViewNode>(RootMapNode()) {
    private fun attachClickListeners() {
    }

    init {
        attachClickListeners()
    }

    override fun onClear() {
        root.children.forEach { it.onClear() }
        root.children.clear()
    }

    override fun insertBottomUp(index: Int, instance: NavigationViewNode) {
        current.children.add(index, instance)
        instance.onAttached()
    }

    override fun insertTopDown(index: Int, instance: NavigationViewNode) {
    }

    override fun move(from: Int, to: Int, count: Int) {
        current.children.move(from, to, count)
    }

    override fun remove(index: Int, count: Int) {
        // Hooks run before the removal, while index + it still finds each node being removed; with
        // index 2 and count 3, positions 2 to 4 are notified.
        repeat(count) {
            current.children[index + it].onRemoved()
        }
        current.children.remove(index, count)
    }
}
