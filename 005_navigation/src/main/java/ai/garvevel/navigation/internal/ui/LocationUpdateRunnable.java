/*
 * Sends one location update to the navigator when the view model asks for a location check,
 * choosing an origin from the navigation location, raw location and primary route.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.ui.NavigationViewModel;

import android.location.Location;

public final class LocationUpdateRunnable implements Runnable {

  public final NavigationViewModel viewModel;

  public LocationUpdateRunnable(NavigationViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Override
  public void run() {
    // The check flag is cleared first, so later runs do nothing until the view model sets it
    // again.
    if (viewModel.isCheckingLocation) {
      viewModel.isCheckingLocation = false;
      // The route-switch flag is consumed once here and passed on as the reroute argument.
      boolean isReroute = viewModel.isSwitchingRoute;
      viewModel.isSwitchingRoute = false;

      Location location = NavigationViewModel.resolveOriginLocation(
        (Location) viewModel.navigationLocation.getValue(),
        (Location) viewModel.rawLocationLiveData.getValue(),
        (DirectionsRoute) viewModel.primaryRoute.getValue(),
        isReroute);

      GarvevelNav garvevelNav;
      // No update is sent when no origin can be resolved or the navigator is not yet set.
      if (location != null && (garvevelNav = viewModel.garvevelNav) != null) {
        garvevelNav.updateLocation(location);
      }
    }
  }
}
