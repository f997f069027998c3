// Stand-in for the scanner activity of the Huawei scan kit (not served on Maven Central). There is
// no camera to scan with here, so it ends at once as cancelled; a test answers ScanUtil.startScan
// by delivering a result with an HmsScan under ScanUtil.RESULT.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.os.Bundle;

public class ScanKitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
