package ai.garvevel.navigation.compose

/**
 * One shared instance serves as every applier's root.
 */
public object RootMapNode : NavigationViewNode()
