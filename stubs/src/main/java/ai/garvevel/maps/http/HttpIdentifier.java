// Stand-in for the map SDK's HTTP identifier (outside SDK, not available here): names the host
// app as "package/version", or "Unknown" before the SDK is initialised.
package ai.garvevel.maps.http;

import ai.garvevel.maps.Garvevel;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class HttpIdentifier {
    private HttpIdentifier() {
    }

    public static String getIdentifier() {
        Context context = Garvevel.getApplicationContext();
        if (context == null) {
            return "Unknown";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? context.getPackageName() : context.getPackageName() + "/" + info.versionName;
        } catch (Exception e) {
            return context.getPackageName();
        }
    }
}
