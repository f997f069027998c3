/*
 * Shows the current speed inside a round badge, with its unit, and recolours the badge while
 * speeding. When the view sits in a ComponentActivity, it observes NavigationViewModel for the
 * speeding flag and for the navigation instance. When the navigation instance arrives, a
 * SpeedometerProgressListener is attached: each progress update works out a speed, shows it in the
 * route's unit, keeps the road's speed limit and restarts a one-second SpeedUpdateRunnable that
 * decays the shown speed when updates stop. A speed above the limit shows the speeding state.
 * Pending runnables and the listener are cleared when the view leaves the window.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.internal.ui.SpeedEngineState;
import ai.garvevel.navigation.internal.ui.SpeedUpdateRunnable;
import ai.garvevel.navigation.internal.ui.SpeedometerProgressListener;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.listeners.NavigationInitListener;
import ai.garvevel.navigation.ui.utils.ViewUtils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

public class CurrentSpeedometerView extends ConstraintLayout implements NavigationInitListener {

    public AppCompatTextView speedText;
    public TextView unitText;
    private ScaleAnimation scaleAnimation;
    /**
     * Holds the last value seen by speedingObserver, so the pulse only starts on a change from
     * false to true, not on repeated true values.
     */
    boolean lastSpeedingState;
    public Handler handler;
    /**
     * Speed state between progress updates; set when the navigation instance arrives.
     */
    public SpeedEngineState engine;
    /**
     * True when the route's unit is metric (km/h), false for mph.
     */
    public boolean metric = true;
    /**
     * The road's speed limit at the current route point in the shown unit, -1 when unknown.
     */
    public double speedLimit = -1.0;
    /**
     * Decays the shown speed once a second while updates stop.
     */
    public final Runnable updateRunnable = new SpeedUpdateRunnable(this);
    private boolean haveLimitSpeed;
    /**
     * Keeps the default oval background so changeViewState can put it back after showing the
     * speeding shape.
     */
    private GradientDrawable gradientDrawable;
    /**
     * The navigation instance and the listener added to it, removed while the view is detached.
     */
    private GarvevelNav garvevelNav;
    private SpeedometerProgressListener progressListener;

    private final Observer<Boolean> speedingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean isSpeeding) {
            // The colours are applied on every emission, even repeated ones, while the animation
            // below runs only when the state flips.
            changeViewState(isSpeeding);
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

    public CurrentSpeedometerView(Context context) {
        this(context, null);
    }

    public CurrentSpeedometerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CurrentSpeedometerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(@NonNull Context context) {
        // Inflates into this layout itself, so the text views looked up next are children of this
        // view.
        LayoutInflater.from(context).inflate(R.layout.nav_current_speed_meter_layout, this);
        speedText = findViewById(R.id.tv_current_speed);
        unitText = findViewById(R.id.tv_speed_unit);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ViewUtils.getCurrentSpeedBackgroundColor(context));
        gradientDrawable.setShape(GradientDrawable.OVAL);
        setBackgroundDrawable(gradientDrawable);

        int speedTextColor = ViewUtils.getCurrentSpeedTextColor(context);
        speedText.setTextColor(speedTextColor);

        int currentSpeedUnitTextColor = ViewUtils.getCurrentSpeedUnitTextColor(context);
        unitText.setTextColor(currentSpeedUnitTextColor);

        handler = new Handler();
        setElevation(3);

        // Only an activity context can scope the shared view model. With any other context, no
        // observers are registered and the view updates only if onNavigationInit is called
        // directly.
        if (context instanceof ComponentActivity) {
            ComponentActivity activity = (ComponentActivity) context;
            NavigationViewModel model = new ViewModelProvider(activity,
                    ViewModelProvider.AndroidViewModelFactory.getInstance(activity.getApplication())).get(NavigationViewModel.class);
            model.speedingLiveData.observe(activity, speedingObserver);
            model.garvevelNavLiveData.observe(activity, garvevelNavObserver);
        }
    }

    @Override
    public void onNavigationInit(GarvevelNav garvevelNav) {
        // Each navigation instance gets fresh speed state, so nothing carries over from an
        // earlier one.
        engine = new SpeedEngineState();
        if (this.garvevelNav != null) {
            this.garvevelNav.removeProgressChangeListener(progressListener);
        }
        this.garvevelNav = garvevelNav;
        progressListener = new SpeedometerProgressListener(this);
        garvevelNav.addProgressChangeListener(progressListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (garvevelNav != null) {
            garvevelNav.addProgressChangeListener(progressListener);
        }
    }

    /**
     * Called with each shown speed (in the route's unit): above a known speed limit the badge shows
     * the speeding state, pulsing when it starts; otherwise the normal state.
     */
    public static void setSpeedProgress(CurrentSpeedometerView view, double speed) {
        view.haveLimitSpeed = view.speedLimit > 0;
        boolean speeding = view.haveLimitSpeed && speed > view.speedLimit;
        view.changeViewState(speeding);
        if (speeding && !view.lastSpeedingState) {
            view.doSpeedingAnim();
        }
        view.lastSpeedingState = speeding;
    }

    /**
     * While speeding, the badge uses the speeding drawable with white text. Otherwise it restores
     * the saved oval and the themed speed and unit colours.
     */
    void changeViewState(boolean isSpeeding) {
        int bgResId;
        if (isSpeeding) {
            bgResId = R.drawable.nav_speedometer_current_speeding_shape;
            setBackgroundResource(bgResId);
        } else {
            setBackgroundDrawable(gradientDrawable);
        }

        int textColor = isSpeeding ?
                getResources().getColor(android.R.color.white) : ViewUtils.getCurrentSpeedTextColor(getContext());
        int textSpeedColor = isSpeeding ?
                getResources().getColor(android.R.color.white) : ViewUtils.getCurrentSpeedUnitTextColor(getContext());
        speedText.setTextColor(textColor);
        unitText.setTextColor(textSpeedColor);
    }

    /**
     * Returns early unless haveLimitSpeed is set, and also while an earlier pulse is still
     * running, so a running pulse is never restarted.
     */
    void doSpeedingAnim() {
        if (!haveLimitSpeed) {
            return;
        }
        if (scaleAnimation != null && !scaleAnimation.hasEnded()) {
            return;
        }
        // Shrinks to half size around the point (width, height) in pixels, which is the
        // bottom-right corner measured at creation. REVERSE with one repeat then grows it back,
        // taking 2000 ms each way.
        scaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, getWidth(), getHeight());
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setDuration(2000);
        scaleAnimation.setRepeatCount(1);
        setAnimation(scaleAnimation);
        scaleAnimation.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending decay and the progress listener so neither writes to the text after
        // the view is detached; the listener is added again when the view is attached.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (garvevelNav != null) {
            garvevelNav.removeProgressChangeListener(progressListener);
        }
    }
}
