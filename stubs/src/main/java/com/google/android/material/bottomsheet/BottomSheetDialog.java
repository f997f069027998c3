// Stand-in for Material's BottomSheetDialog (com.google.android.material AAR, which needs its own
// theme resources, not compiled here): a dialog whose window spans the screen width at the bottom.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

public class BottomSheetDialog extends AppCompatDialog {
    public BottomSheetDialog(Context context) {
        super(context);
        placeAtBottom();
    }

    public BottomSheetDialog(Context context, int theme) {
        super(context, theme);
        placeAtBottom();
    }

    private void placeAtBottom() {
        Window window = getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        fullWidth();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        fullWidth();
    }

    private void fullWidth() {
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
