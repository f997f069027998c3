package ai.garvevel.navigation.compose

/**
 * Each applier gets its own instance as its root.
 */
public class RootMapNode : NavigationViewNode()
