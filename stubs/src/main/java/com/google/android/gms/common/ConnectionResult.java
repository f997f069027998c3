// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-basement):
// the real library needs the Play services app on the device, which a Robolectric host does not
// have. Only the status codes the navigation SDK reads.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
