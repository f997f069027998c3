/*
 * Exposes cancelCountyQuery as a plain no-argument function value that callers can store and
 * invoke later.
 */
package ai.garvevel.navigation.core.offline

/** Cancels the county query pending on the given SDK. */
internal class CancelCountyQueryFunction(
    private val sdk: OfflineNavigationSdk,
) : (() -> Unit) {
    override fun invoke() {
        sdk.cancelCountyQuery()
    }
}
