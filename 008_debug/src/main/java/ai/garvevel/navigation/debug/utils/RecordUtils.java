/*
 * Helpers for the debug record screens. One copies text to the clipboard and shows a confirmation
 * toast. Another turns a session's stored route into a string of origin and destination
 * coordinates. The last returns a fixed empty JSON array.
 */
package ai.garvevel.navigation.debug.utils;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.LegStep;
import ai.garvevel.kits.directions.models.RouteLeg;
import ai.garvevel.kits.directions.models.StepManeuver;
import ai.garvevel.navigation.debug.data.NavDataManager;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.util.List;

public class RecordUtils {

    public static void copyToClipboard(Context context, String copy) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(copy);
        Toast.makeText(context, "copy info to clipboard success", Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns "lat,lng:lat,lng" built from the maneuver locations of the first and last steps of
     * the route's first leg. For a multi-leg route, the second pair is therefore the end of leg
     * one. Example: a first step at 52.1,4.3 and a last step at 52.4,4.9 give "52.1,4.3:52.4,4.9".
     * A missing route JSON, leg, step, maneuver or location yields an empty string.
     */
    public static String getNavigationLocationInfo(String sessionID) {
        String routeJson = NavDataManager.getRouteData(sessionID);
        if(routeJson == null || routeJson.isEmpty()){
            return "";
        }
        DirectionsRoute route = DirectionsRoute.fromJson(routeJson);
        List<RouteLeg> legs = route != null ? route.legs() : null;
        if(legs == null || legs.isEmpty()){
            return "";
        }
        List<LegStep> steps = legs.get(0).steps();
        if(steps == null || steps.isEmpty()){
            return "";
        }
        StepManeuver originManeuver = steps.get(0).maneuver();
        StepManeuver destinationManeuver = steps.get(steps.size()-1).maneuver();
        if(originManeuver == null || destinationManeuver == null || originManeuver.location() == null || destinationManeuver.location() == null){
            return "";
        }

        return originManeuver.location().latitude()+","+originManeuver.location().longitude()+":"+destinationManeuver.location().latitude()+","+destinationManeuver.location().longitude();
    }

    /**
     * Always returns an empty JSON array.
     */
    @Deprecated
    public static String getGNssJSONString(String sessionID) {
        return "[]";
    }
}
