/*
 * Deprecated callback contract whose one method carries no diagnostics payload.
 */
package ai.garvevel.navigation.core.offline;

/** Receives offline reroute diagnostics notifications. */
@Deprecated
public interface OfflineRerouteDiagnosticsSink {
  void onRerouteDiagnostics();
}
