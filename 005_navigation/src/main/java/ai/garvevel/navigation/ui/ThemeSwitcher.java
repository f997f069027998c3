package ai.garvevel.navigation.ui;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

/**
 * Reads colours from the current navigation theme.
 */
public final class ThemeSwitcher {

    private ThemeSwitcher() {
    }

    /**
     * The colour a theme attribute holds, either inline or as a colour resource.
     */
    @ColorInt
    public static int resolveColorAttribute(Context context, @AttrRes int attr) {
        TypedValue value = AttributeResolver.resolveThemeAttribute(context, attr);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }
}
