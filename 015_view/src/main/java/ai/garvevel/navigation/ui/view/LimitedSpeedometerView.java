/*
 * Displays a speed limit as text, pulses when the shared view model switches to speeding, and
 * hides itself once navigation progress arrives. It observes the same NavigationViewModel data as
 * the current-speed badge, but only when created in a ComponentActivity.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.listeners.NavigationInitListener;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

public class LimitedSpeedometerView extends AppCompatTextView implements NavigationInitListener {

    private ScaleAnimation scaleAnimation;
    boolean lastSpeedingState;

    private final Observer<Boolean> speedingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isSpeeding) {
            // Repeated equal values are ignored. Because lastSpeedingState starts false, the first
            // true value animates.
            if (lastSpeedingState == isSpeeding) {
                return;
            }
            lastSpeedingState = isSpeeding;
            if (isSpeeding) {
                doSpeedingAnim();
            }
        }
    };

    private final Observer<GarvevelNav> garvevelNavObserver = new Observer<GarvevelNav>() {
        @Override
        public void onChanged(GarvevelNav garvevelNav) {
            onNavigationInit(garvevelNav);
        }
    };

    public LimitedSpeedometerView(Context context) {
        this(context, null);
    }

    public LimitedSpeedometerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull Context context) {
        if (context instanceof ComponentActivity) {
            ComponentActivity activity = (ComponentActivity) context;
            NavigationViewModel model = new ViewModelProvider(activity,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication())).get(NavigationViewModel.class);
            model.speedingLiveData.observe(activity, speedingObserver);
            model.garvevelNavLiveData.observe(activity, garvevelNavObserver);
        }
    }

    /**
     * The navigation instance and the listener added to it, removed while the view is detached.
     */
    private GarvevelNav garvevelNav;
    private ProgressChangeListener progressListener;

    @Override
    public void onNavigationInit(GarvevelNav garvevelNav) {
        if (this.garvevelNav != null) {
            this.garvevelNav.removeProgressChangeListener(progressListener);
        }
        this.garvevelNav = garvevelNav;
        // The listener holds no state of its own and only changes visibility.
        progressListener = new ProgressChangeListener() {
            @Override
            public void onProgressChange(Location location, NavProgress navProgress) {
                // Every progress update sets the view to GONE, whatever text it holds.
                setVisibility(GONE);
            }
        };
        garvevelNav.addProgressChangeListener(progressListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (garvevelNav != null) {
            garvevelNav.addProgressChangeListener(progressListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (garvevelNav != null) {
            garvevelNav.removeProgressChangeListener(progressListener);
        }
    }


    void doSpeedingAnim() {
        // While a pulse is still running, new triggers are ignored rather than restarting it.
        if (scaleAnimation != null && !scaleAnimation.hasEnded()) {
            return;
        }
        // No pivot is given, so it scales about the top-left corner, doubling in size and then
        // reversing back over 2000 ms each way.
        scaleAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setDuration(2000);
        scaleAnimation.setRepeatCount(1);
        setAnimation(scaleAnimation);
        scaleAnimation.start();
    }

}
