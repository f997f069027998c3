/*
 * Converts dp sizes to pixels with the screen density of the given context.
 */
package ai.garvevel.navigation.debug.utils;

import android.content.Context;

public class UiUtils {

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dp2Px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
