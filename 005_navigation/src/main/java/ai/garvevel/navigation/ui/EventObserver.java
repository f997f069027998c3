package ai.garvevel.navigation.ui;

import ai.garvevel.maps.geometry.LatLng;
import ai.garvevel.navigation.internal.ui.NavigationObservers;

import android.location.Location;

import androidx.lifecycle.Observer;

/**
 * Draws each raw fix taken while off route as a dot on the map.
 */
public final class EventObserver implements Observer<Location> {

    public final NavigationObservers holder;

    public EventObserver(NavigationObservers holder) {
        this.holder = holder;
    }

    @Override
    public void onChanged(Location location) {
        if (location != null) {
            ((NavigationViewController) holder.host.navigationView)
                    .drawOffRouteDot(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }
}
