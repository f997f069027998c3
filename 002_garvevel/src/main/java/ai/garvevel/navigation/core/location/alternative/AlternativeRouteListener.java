package ai.garvevel.navigation.core.location.alternative;

import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

/**
 * Told on every fix whether alternative routes should be hidden; they are hidden while the user is
 * off route.
 */
public interface AlternativeRouteListener {
    void shouldHideAlternativeRoutes(Location location, NavProgress navProgress, boolean shouldHide);
}
