/*
 * Passes lifecycle events on to NavigationMapRoute: ON_START calls onStart and ON_STOP calls
 * onStop. Any other event, or a call flagged onAny, does nothing.
 */
package ai.garvevel.navigation.ui.route;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Bridge between method call site and the class
 */
public class NavigationMapRoute_LifecycleAdapter implements GeneratedAdapter {

  public final NavigationMapRoute navigationMapRoute;

  public NavigationMapRoute_LifecycleAdapter(NavigationMapRoute navigationMapRoute) {
    this.navigationMapRoute = navigationMapRoute;
  }

  @Override
  public final void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                          MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // The route has no any-event handler, so the onAny pass returns at once.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      // When a logger is given, the handler runs only if approveCall accepts the method name with
      // call type 1.
      if (!hasLogger || logger.approveCall("onStart", 1)) {
        navigationMapRoute.onStart();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onStop", 1)) {
        navigationMapRoute.onStop();
      }
      return;
    }
  }
}
