// Stand-in for androidx.appcompat's AppCompatDialog (AndroidX appcompat AAR, which can't run here
// without its resources): a framework Dialog.
package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;

public class AppCompatDialog extends Dialog {
    public AppCompatDialog(Context context) {
        super(context);
    }

    public AppCompatDialog(Context context, int theme) {
        super(context, theme);
    }
}
