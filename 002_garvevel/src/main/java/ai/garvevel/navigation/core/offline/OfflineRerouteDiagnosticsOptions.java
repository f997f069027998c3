/*
 * Carries a single enabled flag as a deprecated immutable record with a hand-written toString.
 */
package ai.garvevel.navigation.core.offline;

/** Options for offline reroute diagnostics. */
@Deprecated
public record OfflineRerouteDiagnosticsOptions(boolean enabled) {

    @Override
    public String toString() {
        return "OfflineRerouteDiagnosticsOptions(enabled=" + enabled + ")";
    }
}
