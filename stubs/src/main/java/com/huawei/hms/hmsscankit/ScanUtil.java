// Stand-in for com.huawei.hms.hmsscankit.ScanUtil (Huawei scan kit; not served on Maven Central,
// and its camera scanner cannot run here). startScan starts the scanner activity for a result, as
// the real one does; the result comes back to onActivityResult with the HmsScan under RESULT.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class ScanUtil {

    public static final String RESULT = "SCAN_RESULT";
    public static final int SUCCESS = 0;
    /** Extra of the scanner intent: the accepted code types. */
    public static final String SCAN_TYPES = "ScanFormatValue";

    public static int startScan(Activity activity, int requestCode, HmsScanAnalyzerOptions options) {
        Intent intent = new Intent(activity, ScanKitActivity.class);
        if (options != null) {
            intent.putExtra(SCAN_TYPES, options.mode);
        }
        activity.startActivityForResult(intent, requestCode);
        return SUCCESS;
    }
}
