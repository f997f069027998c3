// Stand-in for the map SDK's strict-mode reporter (outside SDK, not available here): a reported
// violation is logged.
package ai.garvevel.maps;

import android.util.Log;

public final class NBStrictMode {
    private NBStrictMode() {
    }

    public static void strictModeViolation(Throwable throwable) {
        Log.w("NBStrictMode", "strict mode violation", throwable);
    }
}
