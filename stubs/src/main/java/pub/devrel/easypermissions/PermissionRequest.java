// Stand-in for pub.devrel.easypermissions.PermissionRequest (EasyPermissions; the real AAR needs
// appcompat resources that do not load under Robolectric): what to ask for, from which activity,
// and the rationale dialog's texts.
package pub.devrel.easypermissions;

import android.app.Activity;

public final class PermissionRequest {

    private final Activity activity;
    private final int requestCode;
    private final String[] perms;
    private final String rationale;
    private final String positiveButtonText;
    private final String negativeButtonText;

    private PermissionRequest(Builder builder) {
        activity = builder.activity;
        requestCode = builder.requestCode;
        perms = builder.perms.clone();
        // Unlike EasyPermissions, whose build() fills an unset rationale with its own default
        // text, this stub leaves it null, so the requestPermissions shown here then asks for the
        // permissions without a rationale dialog.
        rationale = builder.rationale;
        positiveButtonText = builder.positiveButtonText != null
                ? builder.positiveButtonText : activity.getString(android.R.string.ok);
        negativeButtonText = builder.negativeButtonText != null
                ? builder.negativeButtonText : activity.getString(android.R.string.cancel);
    }

    public Activity getActivity() { return activity; }

    public int getRequestCode() { return requestCode; }

    public String[] getPerms() { return perms.clone(); }

    public String getRationale() { return rationale; }

    public String getPositiveButtonText() { return positiveButtonText; }

    public String getNegativeButtonText() { return negativeButtonText; }

    public static final class Builder {
        private final Activity activity;
        private final int requestCode;
        private final String[] perms;
        private String rationale;
        private String positiveButtonText;
        private String negativeButtonText;

        public Builder(Activity activity, int requestCode, String... perms) {
            this.activity = activity;
            this.requestCode = requestCode;
            this.perms = perms;
        }

        public Builder setRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder setRationale(int resId) {
            this.rationale = activity.getString(resId);
            return this;
        }

        public Builder setPositiveButtonText(int resId) {
            this.positiveButtonText = activity.getString(resId);
            return this;
        }

        public Builder setNegativeButtonText(int resId) {
            this.negativeButtonText = activity.getString(resId);
            return this;
        }

        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }
}
