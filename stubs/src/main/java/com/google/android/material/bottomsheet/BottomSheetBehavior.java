// Stand-in for Material's BottomSheetBehavior (com.google.android.material AAR, which needs its own
// theme resources, not compiled here). It keeps the sheet state with the real rules (HIDDEN only
// when hideable), tells every callback of each change and places the sheet, which sits at the
// bottom of its parent: expanded shows all of it, collapsed its peek height, hidden none. No drag.
// The project's layouts cannot name the behaviour in XML here, so from() attaches one when the
// view has none.
package com.google.android.material.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;
    public static final int STATE_HALF_EXPANDED = 6;
    public static final int PEEK_HEIGHT_AUTO = -1;

    private static final WeakHashMap<View, BottomSheetBehavior<?>> OUTSIDE_COORDINATOR = new WeakHashMap<>();

    private final List<BottomSheetCallback> callbacks = new ArrayList<>();
    private int state = STATE_COLLAPSED;
    private boolean hideable;
    private int peekHeight = PEEK_HEIGHT_AUTO;
    private View sheet;

    public BottomSheetBehavior() {
    }

    public BottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <V extends View> BottomSheetBehavior<V> from(@NonNull V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        BottomSheetBehavior<V> behavior;
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior<?> existing = ((CoordinatorLayout.LayoutParams) params).getBehavior();
            if (existing != null && !(existing instanceof BottomSheetBehavior)) {
                throw new IllegalArgumentException("The view is not associated with BottomSheetBehavior");
            }
            behavior = (BottomSheetBehavior<V>) existing;
            if (behavior == null) {
                behavior = new BottomSheetBehavior<>();
                ((CoordinatorLayout.LayoutParams) params).setBehavior(behavior);
            }
        } else {
            // A view whose parent is not a CoordinatorLayout gets a behaviour kept per view in
            // OUTSIDE_COORDINATOR, unlike Material's BottomSheetBehavior.from, which throws
            // IllegalArgumentException for such a view.
            behavior = (BottomSheetBehavior<V>) OUTSIDE_COORDINATOR.get(view);
            if (behavior == null) {
                behavior = new BottomSheetBehavior<>();
                OUTSIDE_COORDINATOR.put(view, behavior);
            }
        }
        behavior.attach(view);
        return behavior;
    }

    private void attach(View view) {
        if (sheet == view) {
            return;
        }
        sheet = view;
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        place();
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        attach(child);
        place();
        return true;
    }

    /**
     * Every state is applied at once with no animation, and onSlide is never called. Material's
     * version throws IllegalArgumentException for STATE_DRAGGING and STATE_SETTLING, and settles
     * the sheet over time.
     */
    public void setState(int state) {
        if (state == STATE_HIDDEN && !hideable) {
            Log.w("BottomSheetBehavior", "Cannot set state: " + state);
            return;
        }
        if (this.state == state) {
            return;
        }
        this.state = state;
        place();
        if (sheet != null) {
            for (BottomSheetCallback callback : new ArrayList<>(callbacks)) {
                callback.onStateChanged(sheet, state);
            }
        }
    }

    public int getState() {
        return state;
    }

    public void setHideable(boolean hideable) {
        if (this.hideable == hideable) {
            return;
        }
        this.hideable = hideable;
        if (!hideable && state == STATE_HIDDEN) {
            setState(STATE_COLLAPSED);
        }
    }

    public boolean isHideable() {
        return hideable;
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        place();
    }

    public int getPeekHeight() {
        return peekHeight;
    }

    public void addBottomSheetCallback(@NonNull BottomSheetCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    private void place() {
        if (sheet == null) {
            return;
        }
        int height = sheet.getHeight();
        float offset;
        if (state == STATE_HIDDEN) {
            offset = height;
        } else if (state == STATE_COLLAPSED) {
            // With PEEK_HEIGHT_AUTO the whole sheet height peeks here, so collapsed looks like
            // expanded. Material works out an automatic peek height from the parent's size.
            int peek = peekHeight == PEEK_HEIGHT_AUTO ? height : peekHeight;
            offset = Math.max(0, height - peek);
        } else if (state == STATE_HALF_EXPANDED) {
            offset = height / 2f;
        } else {
            offset = 0;
        }
        sheet.setTranslationY(offset);
    }

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(@NonNull View bottomSheet, int newState);

        public abstract void onSlide(@NonNull View bottomSheet, float slideOffset);
    }
}
