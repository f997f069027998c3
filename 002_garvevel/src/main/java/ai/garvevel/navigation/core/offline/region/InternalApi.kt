/*
 * Opt-in marker for members of the region catalog that are meant for the SDK itself (the
 * catalog and country results opt in to it).
 */
package ai.garvevel.navigation.core.offline.region

@RequiresOptIn(
    message = "Internal offline region API of the navigation SDK.",
    level = RequiresOptIn.Level.WARNING,
)
@Retention(AnnotationRetention.BINARY)
annotation class InternalApi
