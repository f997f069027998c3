// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): the real one asks
// the Play services app on the device, which is not installed here, so it answers SERVICE_MISSING
// just as the real one does on a device without Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
