package ai.garvevel.navigation.compose

/**
 * Base for nodes in the navigation tree; children keeps applier order.
 */
public abstract class NavigationViewNode {
    val children: MutableList<NavigationViewNode> = mutableListOf()

    /**
     * Called when the node is added to the hierarchy.
     */
    open fun onAttached() {}

    /**
     * Called when the node is removed from the hierarchy.
     */
    open fun onRemoved() {}

    /**
     * Called for each child of the root when the applier is cleared.
     */
    open fun onClear() {}
}
