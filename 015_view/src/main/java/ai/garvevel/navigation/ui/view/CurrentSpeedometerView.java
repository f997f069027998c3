/*
 * Shows the current speed inside a round badge, with its unit, and recolours the badge while the
 * shared view model reports speeding. When the view sits in a ComponentActivity, it observes
 * NavigationViewModel for the speeding flag and for the navigation instance. When the navigation
 * instance arrives, a progress listener is attached. Each progress update works out a speed,
 * formats it for the route's unit and re-arms a timeout. If no further update comes within the
 * location interval plus one second, that timeout resets the text to "0". Pending timeouts are
 * cleared when the view leaves the window.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.core.location.reckoning.SpeedUtils;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.speed.OptimizedSpeedCalculator;
import ai.garvevel.navigation.core.speed.SpeedConfig;
import ai.garvevel.navigation.core.tunnel.TunnelAuthority;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.listeners.NavigationInitListener;
import ai.garvevel.navigation.ui.utils.ViewUtils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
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

    AppCompatTextView tvSpeed;
    TextView tvSpeedUnit;
    private String limitSpeedUnit;
    private ScaleAnimation scaleAnimation;
    /**
     * Holds the last value seen by speedingObserver, so the pulse only starts on a change from
     * false to true, not on repeated true values.
     */
    boolean lastSpeedingState;
    Handler speedTimeOutHandle;
    /**
     * A value of -1 means not yet computed. The first progress update sets it to the engine's
     * speedometer interval plus 1000 ms; for example, an interval of 1000 ms gives a 2000 ms
     * timeout.
     */
    long locationInterval = -1;
    private boolean haveLimitSpeed;
    private static final int STOP_EVENT_TIME_OUT_EXTRA_MS = 1000;
    /**
     * Keeps the default oval background so changeViewState can put it back after showing the
     * speeding shape.
     */
    private GradientDrawable gradientDrawable;
    private OptimizedSpeedCalculator speedCalculator;
    private boolean useOptimizedSpeed = true;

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
        tvSpeed = findViewById(R.id.tv_current_speed);
        tvSpeedUnit = findViewById(R.id.tv_speed_unit);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ViewUtils.getNavigationCurrentSpeedBackgroundColor(context));
        gradientDrawable.setShape(GradientDrawable.OVAL);
        setBackgroundDrawable(gradientDrawable);

        int speedTextColor = ViewUtils.getNavigationCurrentSpeedTextColor(context);
        tvSpeed.setTextColor(speedTextColor);

        int currentSpeedUnitTextColor = ViewUtils.getNavigationCurrentSpeedUnitTextColor(context);
        tvSpeedUnit.setTextColor(currentSpeedUnitTextColor);

        speedTimeOutHandle = new Handler();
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
        // A new calculator is built for each navigation instance, so its state is not carried over
        // from an earlier one.
        speedCalculator = new OptimizedSpeedCalculator(SpeedConfig.defaultConfig());
        garvevelNav.addProgressChangeListener(new ProgressChangeListener() {
            @Override
            public void onProgressChange(Location location, NavProgress navProgress) {
                // Falls back to "metric" when the route has no options or no unit. Any value other
                // than "metric" is later labelled mph.
                String origin = (navProgress.route.routeOptions() == null ? null : navProgress.route.routeOptions().unit());
                if (origin == null) {
                    origin = "metric";
                }

                if (locationInterval == -1) {
                    locationInterval = garvevelNav.getLocationIntervalForSpeedometer() + STOP_EVENT_TIME_OUT_EXTRA_MS;
                }

                // Cancels the pending reset before the new speed is shown, so "0" appears only
                // when updates actually stop arriving.
                speedTimeOutHandle.removeCallbacksAndMessages(null);

                double speed;
                // With useOptimizedSpeed set, the calculator is fed each location and its UI speed
                // is shown, forced to zero while it reports stationary. Otherwise the raw location
                // speed is used, zeroed only by the fusion engine's stop check.
                if (useOptimizedSpeed) {
                    // Use optimized speed
                    speedCalculator.updateSpeed(location);
                    speed = speedCalculator.getSpeedForUI();

                    // If stationary, force display to 0
                    if (speedCalculator.isStationary()) {
                        speed = 0.0;
                    }
                } else {
                    // Use original speed calculation logic
                    // Check if in tunnel
                    boolean inTunnel = TunnelAuthority.isInTunnel(location, navProgress);
                    
                    // Check if location type is dead reckoning
                    boolean isDeadReckoning = "ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter"
                            .equals(location.getProvider());

                    // Determine whether to display speed = 0
                    if (garvevelNav.getFusionLocationEngine() != null
                            && garvevelNav.getFusionLocationEngine().isSensorStoppingCheckingEnabled()
                            && garvevelNav.getFusionLocationEngine().isStopping()
                            && !inTunnel
                            && !isDeadReckoning
                    ) {
                        // Zero is forced only when the fusion engine exists, has sensor stop
                        // checking enabled and reports stopping, and the fix is neither inside a
                        // tunnel nor from the dead-reckoning provider.
                        speed = 0;
                    } else {
                        speed = location.getSpeed();
                    }
                }

                // SpeedUtils formats the number for the unit string chosen above.
                tvSpeed.setText(SpeedUtils.getSpeedWithUnitType(speed, origin));

                // The unit label and the reset timeout are set only when a current step exists.
                // Without one, the speed text changes but no timeout is scheduled, so the last
                // value stays on screen.
                if (navProgress.currentLegProgress != null && navProgress.currentLegProgress.currentStepProgress != null) {
                    StepProgress currentStepProgress = navProgress.currentLegProgress.currentStepProgress;
                    if (currentStepProgress.currentStep != null) {
                        if(origin.equals("metric")){
                            tvSpeedUnit.setText("km/h");
                        } else {
                            tvSpeedUnit.setText("mph");
                        }

                        speedTimeOutHandle.postDelayed(speedTimeoutRunnable, locationInterval);
                    }
                }
            }
        });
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
                getResources().getColor(android.R.color.white) : ViewUtils.getNavigationCurrentSpeedTextColor(getContext());
        int textSpeedColor = isSpeeding ?
                getResources().getColor(android.R.color.white) : ViewUtils.getNavigationCurrentSpeedUnitTextColor(getContext());
        tvSpeed.setTextColor(textColor);
        tvSpeedUnit.setTextColor(textSpeedColor);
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
        // Drops a pending reset so the runnable does not write to the text after the view is
        // detached.
        if (speedTimeOutHandle != null) {
            speedTimeOutHandle.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs only when a progress update posted it and no later update cancelled it within
     * locationInterval; it then shows "0" as the speed.
     */
    final Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            tvSpeed.setText("0");
        }
    };
}
