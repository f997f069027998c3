// Stand-in for androidx.appcompat's Toolbar (AndroidX appcompat AAR, which can't run here without
// its resources): only named as a field type; a plain container view.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Toolbar extends FrameLayout {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
