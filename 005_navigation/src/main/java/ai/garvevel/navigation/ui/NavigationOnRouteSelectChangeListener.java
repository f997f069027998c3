/*
 * When a new primary route is selected, hands it to the controller's navigation view along with
 * the config's simulation flag, then resets the controller's summary.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.internal.ui.SummaryStateController;
import ai.garvevel.navigation.ui.route.OnRouteSelectionChangeListener;

public final class NavigationOnRouteSelectChangeListener implements OnRouteSelectionChangeListener {
   public final SummaryStateController controller;
   public final NavViewConfig viewConfig;

   public NavigationOnRouteSelectChangeListener(SummaryStateController controller, NavViewConfig viewConfig) {
      this.controller = controller;
      this.viewConfig = viewConfig;
   }

   @Override
   public final void onNewPrimaryRouteSelected(DirectionsRoute route) {
      SummaryStateController controller = this.controller;
      // Read through the NavUIConfig base type, where shouldSimulateRoute is available.
      NavUIConfig viewConfig = this.viewConfig;
      ((NavigationViewController) controller.navigationView).onPrimaryRouteChanged(route, viewConfig.shouldSimulateRoute());
      // Runs only after onPrimaryRouteChanged returns, so an exception from the view leaves the
      // summary as it was.
      controller.resetSummary();
   }
}
