/*
 * Shows or hides the GPS searching notice as observed values change: true hides it with GONE, and
 * false shows it.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.view.GpsSearchingNoticeView;

import android.view.View;

import androidx.lifecycle.Observer;

public final class GpsNoticeVisibilityObserver implements Observer<Object> {
    public final GpsSearchingNoticeView view;

    public GpsNoticeVisibilityObserver(GpsSearchingNoticeView view) {
        this.view = view;
    }

    @Override
    public void onChanged(Object value) {
        // The value must be a non-null Boolean; null throws when unboxed.
        Boolean hidden = (Boolean) value;
        view.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }
}
