/*
 * Groups the navigation view's observers around one SummaryStateController host and a settable
 * view model; every observer receives this instance, so each can reach the host and the view model
 * through it.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.EventObserver;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.SessionObserver;

/**
 * Navigation view observers
 */
public final class NavigationObservers {

    public final SummaryStateController host;

    public NavigationViewModel viewModel;

    /**
     * Field initialisers run before the constructor body, so these observers are built while host
     * is still null and must not read it in their constructors.
     */
    public final MapReroutingObserver locationObserver = new MapReroutingObserver(this);
    public final NavProgressObserver routeObserver = new NavProgressObserver(this);
    public final EventObserver eventObserver = new EventObserver(this);
    public final MarkerObserver progressObserver = new MarkerObserver(this);
    public final RouteCameraObserver stepObserver = new RouteCameraObserver(this);
    public final RoutesObserver bannerObserver = new RoutesObserver(this);
    public final CalibrationWayPointObserver voiceObserver = new CalibrationWayPointObserver(this);
    public final LegArriveObserver cameraObserver = new LegArriveObserver(this);
    public final TunnelObserver tunnelObserver = new TunnelObserver(this);
    public final SessionObserver sessionObserver = new SessionObserver(this);

    public NavigationObservers(SummaryStateController controller) {
        this.host = controller;
    }

}
