/*
 * Reacts to each non-null location from a LiveData by redrawing the dissolved route from the view
 * model's latest progress and then updating the map. It shares flags on the holder's host. The
 * first location sets isSheetExpanded and hides the recenter button, and a pending camera reset is
 * carried out and cleared only while the recenter button is hidden.
 */
package ai.garvevel.navigation.ui;

import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.internal.ui.NavigationObservers;
import ai.garvevel.navigation.internal.ui.SummaryStateController;

import android.location.Location;

import androidx.lifecycle.Observer;

public final class LocationUpdateObserver implements Observer {
    public final NavigationObservers holder;

    public LocationUpdateObserver(NavigationObservers holder) {
        this.holder = holder;
    }

    public final void onChanged(Object value) {
        Location location = (Location) value;
        if (location != null) {
            SummaryStateController host = this.holder.host;
            NavProgress navProgress = this.holder.viewModel.routeProgress;
            ((NavigationViewController) host.navigationView).updateDissolvedRouteState(navProgress);

            if (!host.isSheetExpanded) {
                host.isSheetExpanded = true;
                ((NavigationViewController) host.navigationView).hideRecenterBtn();
            }

            // The flag stays set while the recenter button shows, so the reset is retried on a
            // later location.
            if (host.pendingCameraReset) {
                if (!((NavigationViewController) host.navigationView).isRecenterButtonVisible()) {
                    ((NavigationViewController) host.navigationView).resumeCamera(location);
                    host.pendingCameraReset = false;
                }
            }

            ((NavigationViewController) host.navigationView).updateNavigationMap(location);
        }
    }
}
