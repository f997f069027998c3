/*
 * Bridges an androidx lifecycle Observer of GarvevelNav to the speedometer view, handing each
 * emitted navigation object to onNavigationInit.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.ui.view.CurrentSpeedometerView;

import androidx.lifecycle.Observer;

/**
 * Navigation init observer. Forwards the initialised navigation to the speedometer view.
 */
public final class NavigationInitObserver implements Observer<GarvevelNav> {

    public final CurrentSpeedometerView speedometerView;

    public NavigationInitObserver(CurrentSpeedometerView speedometerView) {
        this.speedometerView = speedometerView;
    }

    @Override
    public final void onChanged(GarvevelNav navigation) {
        // Runs on every emission, so the view is initialised again each time the source emits.
        this.speedometerView.onNavigationInit(navigation);
    }
}
