/*
 * Chooses a light or dark style for a context, applies it with setTheme and returns true when the
 * dark one was applied. The mode comes from the saved preference, then the view attribute, then
 * "system". The style ids come from saved preferences when the override flag is set, otherwise
 * from view attributes, and each falls back to a library default. The resolve helpers read
 * attributes from the context's current theme, so they see the chosen style only after applyTheme
 * has run.
 */
package ai.garvevel.navigation.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

public abstract class AttributeResolver {

    public static boolean applyTheme(Context context, AttributeSet attrs) {
        boolean forceDark;
        // 1. theme mode: saved preference first, then the view attribute, else "system"
        String themeMode = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .getString("navigation_view_theme", "");

        if (TextUtils.isEmpty(themeMode)) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
            try {
                String themeModeAttr = attributes.getString(R.styleable.NavigationView_navigationThemeMode);
                if (!TextUtils.isEmpty(themeModeAttr)) {
                    themeMode = themeModeAttr;
                } else {
                    themeMode = "system";
                }
            } finally {
                // Recycling in finally returns the TypedArray to its pool even if reading the
                // attribute throws.
                attributes.recycle();
            }
        }

        // 1. resolve theme ids (dynamic > attr > default)
        int lightTheme;
        int darkTheme;
        boolean usePreferenceOverride = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                .getBoolean("navigation_view_theme_preference", false);
        if (usePreferenceOverride) {
            lightTheme = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                    .getInt("navigation_view_light_theme", 0);
            darkTheme = context.getSharedPreferences("navigation_view_prefs", Context.MODE_PRIVATE)
                    .getInt("navigation_view_dark_theme", 0);
            // A stored id of 0, which is also what getInt returns when nothing was saved, falls
            // back to the default style.
            if (lightTheme == 0) {
                lightTheme = R.style.NavigationViewLight;
            }
            if (darkTheme == 0) {
                darkTheme = R.style.NavigationViewDark;
            }
        } else {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
            // getResourceId returns the given default when the attribute is not set on the view.
            lightTheme = attributes.getResourceId(R.styleable.NavigationView_navigationLightTheme,
                    R.style.NavigationViewLight);
            darkTheme = attributes.getResourceId(R.styleable.NavigationView_navigationDarkTheme,
                    R.style.NavigationViewDark);
            attributes.recycle();
        }

        // Any other mode is dark only when it equals "dark" exactly, so "light" or "Dark" both
        // give the light style.
        if (themeMode == null || themeMode.isEmpty() || TextUtils.equals(themeMode, "system")) {
            // The night mask keeps only the night bits, and only UI_MODE_NIGHT_YES counts as dark,
            // so an undefined night mode gives the light style.
            forceDark = (context.getResources().getConfiguration().uiMode
                    & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        } else {
            forceDark = themeMode.equals("dark");
        }
        int themeRes = forceDark ? darkTheme : lightTheme;

        // 2. apply theme
        context.setTheme(themeRes);

        return forceDark;
    }

    public static TypedValue resolveThemeAttribute(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so a value that points to another resource comes back
        // as that final resource.
        context.getTheme().resolveAttribute(attrId, value, true);
        return value;
    }

    /**
     * Same as {@link #resolveThemeAttribute(Context, int)}.
     */
    public static TypedValue resolve(Context context, int attrId) {
        return resolveThemeAttribute(context, attrId);
    }

    /**
     * Same as {@link #resolveThemeAttribute(Context, int)}.
     */
    public static TypedValue resolveAttribute(Context context, int attrId) {
        return resolveThemeAttribute(context, attrId);
    }
}
