/*
 * Color helpers for navigation views. They tint a view's background and load colors that hex
 * strings saved in the private preference file can override. A theme attribute or a given color
 * supplies the default, which is converted to #rrggbb so that saved and default values both go
 * through Color.parseColor. The same file also stores a U-turn direction string.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.AttributeResolver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract  class NavigationColors {
    private static final String SHARED_PREFERENCE_NAME = "navigation_view_prefs";

    public static final void tintBackground(@NonNull View view, @ColorInt int color) {
        if (view.getBackground() != null) {
            // mutate() keeps the tint from reaching other views that share the drawable's state; a
            // view with no background is left untouched.
            Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground()).mutate();
            DrawableCompat.setTint(wrappedDrawable,color);
        }
    }




    /**
     * resId is a theme attribute, which may resolve to an inline color or to a color resource.
     */
    public static final int loadColor( Context context,int resId,  String sharedPreferenceName) {
        int presetColor;
        TypedValue typedValue = AttributeResolver.resolveAttribute(context,resId);
        // Inline color values hold the ARGB in data; any other type is looked up through
        // resourceId.
        if (typedValue.type >=  TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <=TypedValue.TYPE_LAST_COLOR_INT)
            presetColor = typedValue.data;
        else {
            presetColor = ContextCompat.getColor(context, typedValue.resourceId);
        }
        String presetColorHexString = colorToHex(presetColor);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A hex string saved under sharedPreferenceName wins over the theme default. Because
        // colorToHex drops alpha, the result is fully opaque when nothing is saved.
        String savedColorHexString = sharedPreferences.getString(sharedPreferenceName,presetColorHexString);
        return Color.parseColor(savedColorHexString);
    }

    /**
     * Same as loadColor, but the fallback is the given color instead of a theme attribute.
     */
    public static final int loadColorWithDefault(Context context,int defaultColor, String sharedPreferenceName) {
        String presetColorHexString = colorToHex(defaultColor);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String savedColorHexString = sharedPreferences.getString(sharedPreferenceName,presetColorHexString);
        return Color.parseColor(savedColorHexString);
    }

    /**
     * Stored under u_turn_direction_key; apply() writes asynchronously.
     */
    public static final void saveUTurnDirection(Context context,String direction) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("u_turn_direction_key", direction);
        editor.apply();
    }

    /**
     * Produces #rrggbb with two lowercase digits per channel and drops alpha; for example
     * 0xFF0A80FF gives red a, padded to 0a, then green 80 and blue ff, so #0a80ff.
     */
    @NonNull
    public static final String colorToHex(@ColorInt int color) {
        StringBuilder builder = new StringBuilder();
        builder.append("#");
        String hexRed = Integer.toHexString(Color.red(color));
        String hexGreen = Integer.toHexString(Color.green(color));
        String hexBlue = Integer.toHexString(Color.blue(color));
        if (hexRed.length() == 1) {
            hexRed = "0" + hexRed;
        }
        if (hexGreen.length() == 1) {
            hexGreen = "0" + hexGreen;
        }
        if (hexBlue.length() == 1) {
            hexBlue = "0" + hexBlue;
        }
        builder.append(hexRed);
        builder.append(hexGreen);
        builder.append(hexBlue);
        return builder.toString();
    }


}
