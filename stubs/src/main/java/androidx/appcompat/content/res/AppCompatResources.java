// Stand-in for androidx.appcompat's AppCompatResources (AndroidX appcompat AAR, which can't run
// here without its resources): the framework loads the drawable, vectors included.
package androidx.appcompat.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public final class AppCompatResources {
    private AppCompatResources() {
    }

    @Nullable
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
