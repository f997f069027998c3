/*
 * Declares one callback that receives window insets as they are applied.
 */
package ai.garvevel.navigation.internal.ui;

import android.view.WindowInsets;

public interface WindowInsetsCallback {
    void onApplyWindowInsets(WindowInsets insets);
}
