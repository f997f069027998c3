// Stand-in for the map SDK's event helpers (outside SDK, not available here). The device id is
// made once and kept in the app's preferences; before the SDK is initialised it lives in memory
// only, so callers in static initialisers never fail.
package ai.garvevel.maps.event;

import ai.garvevel.maps.Garvevel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class EventUtils {
    private static final String PREFS = "ai.garvevel.maps.events";
    private static final String KEY_MAP_ID = "nbmap_id";
    private static String nbMapId;

    private EventUtils() {
    }

    public static synchronized String getNbMapId() {
        Context context = Garvevel.getApplicationContext();
        if (context == null) {
            if (nbMapId == null) {
                nbMapId = UUID.randomUUID().toString();
            }
            return nbMapId;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_MAP_ID, null);
        if (stored == null) {
            stored = nbMapId != null ? nbMapId : UUID.randomUUID().toString();
            prefs.edit().putString(KEY_MAP_ID, stored).apply();
        }
        nbMapId = stored;
        return stored;
    }

    /** No user is signed in to the stand-in, so the user id is empty. */
    public static String getUserId() {
        return "";
    }
}
