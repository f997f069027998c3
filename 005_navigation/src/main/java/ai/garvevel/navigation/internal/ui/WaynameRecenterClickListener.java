/*
 * On click, restarts the controller's delayed hide task, hides the way name, switches the camera
 * to the route overview and shows the recenter button.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.NavigationViewController;

import android.view.View;

public final class WaynameRecenterClickListener implements View.OnClickListener {

    public final SummaryStateController sc;
    public WaynameRecenterClickListener(SummaryStateController sc) {
        this.sc = sc;
    }

    @Override
    public void onClick(View v) {
        // Removing before posting leaves one pending hide, due 10 seconds after this click.
        sc.handler.removeCallbacks(sc.hideTask);
        sc.handler.postDelayed(sc.hideTask, 10000);
        ((NavigationViewController) sc.navigationView).updateWaynameVisibility(false);
        ((NavigationViewController) sc.navigationView).updateCameraRouteOverview();
        ((NavigationViewController) sc.navigationView).showRecenterBtn();
    }
}
