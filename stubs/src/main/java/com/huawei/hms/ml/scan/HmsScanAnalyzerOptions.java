// Stand-in for com.huawei.hms.ml.scan.HmsScanAnalyzerOptions (Huawei scan kit; not served on Maven
// Central): which code types the scanner accepts.
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {

    public final int mode;

    private HmsScanAnalyzerOptions(int mode) {
        this.mode = mode;
    }

    public static class Creator {
        private int mode = HmsScan.ALL_SCAN_TYPE;

        public Creator setHmsScanTypes(int type, int... moreTypes) {
            mode = type;
            for (int t : moreTypes) {
                mode |= t;
            }
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(mode);
        }
    }
}
