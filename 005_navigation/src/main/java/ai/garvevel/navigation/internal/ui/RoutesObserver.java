/*
 * Draws each non-empty route list on the navigation view and then sets the view model's
 * firstForkManeuverPoint to null. Null or empty lists are ignored, leaving both untouched.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;

import androidx.lifecycle.Observer;

import java.util.List;

public final class RoutesObserver implements Observer {

   public final void onChanged(Object routes) {
      List routeList = (List)routes;
      if (routeList != null && !routeList.isEmpty()) {
         ((NavigationViewController)this.holder.host.navigationView).drawRoutes(routeList);
         this.holder.viewModel.firstForkManeuverPoint.setValue(null);
      }

   }

   public RoutesObserver(NavigationObservers holder) {
      super();
      this.holder = holder;
   }

   public final NavigationObservers holder;

}
