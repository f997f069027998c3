/*
 * Builds one snap-to-road engine eagerly from the supplied context.
 */
package ai.garvevel.navigation.internal.core

/**
 * Holds the [SnapToRoadService] created for the given context.
 */
internal class CoreComponentHolder(context: SnapToRoadRequestContext) : NavigationMarker {
    val engine = SnapToRoadService(context)
}
