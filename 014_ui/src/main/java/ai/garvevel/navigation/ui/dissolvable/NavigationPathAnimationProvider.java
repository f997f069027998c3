/*
 * Feeds a path dispatcher with the stretch of route covered since the last progress update. Each
 * call to updatePathAnimation decodes the route geometry and cuts it between the previously
 * recorded travelled distance and the new one. It then hands the cut points to the dispatcher and
 * records the new distance for the next call.
 */
package ai.garvevel.navigation.ui.dissolvable;

import ai.garvevel.kits.geojson.LineString;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.turf.TurfMisc;
import ai.garvevel.navigation.core.navigator.NavProgress;

import android.location.Location;

import java.util.List;

public class NavigationPathAnimationProvider {

    public static final double ANIMATION_DISTANCE = 80D;


    private NavigationPathDispatcher dispatcher;
    /**
     * Along-route distance in meters reached at the previous update; it starts at 0, so the first
     * slice begins at the route's start.
     */
    private double lastDistanceTraveled;
    private LineString routeLine;

    private double dissolveDistance;

    private NavigationPathDispatcherListener listener;

    public NavigationPathAnimationProvider(    NavigationPathDispatcherListener listener){

        this.listener = listener;
        dispatcher = new NavigationPathDispatcher(listener);

    }


    public void onLocationUpdated(Location rawLocation, NavProgress progress) {
    }

    // 截取上次已行驶距离到当前已行驶距离之间的路段并分发
    public void updatePathAnimation(NavProgress navProgress) {

        LineString currentLineString = TurfMisc.lineSliceAlong(LineString.fromPolyline(navProgress.route.geometry(), navProgress.route.precision()), lastDistanceTraveled, navProgress.distanceTraveled, "meters");

        List<Point> pointsGone = currentLineString.coordinates();

        dispatcher.addPoints(pointsGone);
        lastDistanceTraveled=navProgress.distanceTraveled;


    }





}
