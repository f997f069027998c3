/*
 * Single-method callback that gives implementers a bare signal with no progress values.
 */
package ai.garvevel.navigation.core.offline;

/** Receives reroute progress updates. */
public interface RerouteProgressListener {

  void onRerouteProgress();
}
