package ai.garvevel.navigation.internal.ui;

import android.content.Context;

/**
 * Holds an Android {@link Context}.
 */
public final class ContextHolder {
    /**
     * The context is held as given. Holding an Activity context keeps that Activity alive as long
     * as this holder.
     */
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
