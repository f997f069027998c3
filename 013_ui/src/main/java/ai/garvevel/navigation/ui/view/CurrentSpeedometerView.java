/*
 * A round widget showing the current speed, fed by progress updates from a navigation instance and
 * restyled when a speeding flag changes. When the context is an AppCompatActivity, it observes the
 * activity-scoped NavigationViewModel for both the speeding flag and the navigation instance;
 * otherwise onNavigationInit must be called directly. Each progress update writes the speed and,
 * when a current step exists, schedules a reset to "0" that the next update cancels. The display
 * therefore falls to zero once updates stop. The progress listener is removed on detach and added
 * back on attach.
 */
package ai.garvevel.navigation.ui.view;

import ai.garvevel.navigation.core.location.reckoning.SpeedUtils;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.core.tunnel.TunnelAuthority;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.navigation.ui.R;
import ai.garvevel.navigation.ui.listeners.NavigationInitListener;
import ai.garvevel.navigation.ui.utils.ViewUtils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

public class CurrentSpeedometerView extends ConstraintLayout implements NavigationInitListener {
  /**
   * Added to the speedometer location interval to get the reset delay.
   */
  private static final int DEFAULT_RESET_DELAY_MS = 500;
  private boolean speeding;

  private boolean animationEnabled;
  /**
   * Stays -1 until the first progress update, which sets it from the navigation instance's
   * location interval. It is not recomputed for later instances.
   */
  private long resetDelayMs = -1;

  private GradientDrawable background;
  private AppCompatTextView speedText;
  private TextView speedUnitText;
  private String lastText;
  private Handler handler;
  private ScaleAnimation speedingAnimation;
  // The navigation instance and the listener added to it, removed while the view is detached.
  private GarvevelNav garvevelNav;
  private ProgressChangeListener progressListener;

  /**
   * Restyles on every emission, but starts the pulse only on a change from not speeding to
   * speeding.
   */
  private final Observer<Boolean> speedingObserver = new Observer<Boolean>() {
    @Override
    public void onChanged(Boolean speeding) {
        updateSpeedingStyle(speeding);
      if (CurrentSpeedometerView.this.speeding == speeding) {
        return;
      }
      CurrentSpeedometerView.this.speeding = speeding;
      if (speeding) {
          startSpeedingAnimation();
      }
    }
  };

  private final Observer<GarvevelNav> navigationObserver = new Observer<GarvevelNav>() {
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
    initViews(context);
  }

  private void initViews(Context context) {
      LayoutInflater.from(context).inflate(R.layout.nav_current_speed_meter_layout, this);
      speedText = findViewById(R.id.tv_current_speed);
      speedUnitText = findViewById(R.id.tv_speed_unit);
    // Kept as a field so updateSpeedingStyle can restore this oval after the speeding drawable has
    // replaced it.
    background = new GradientDrawable();
    background.setColor(ViewUtils.getCurrentSpeedBackgroundColor(context));
    background.setShape(GradientDrawable.OVAL);
    setBackgroundDrawable(background);
      int currentSpeedTextColor = ViewUtils.getCurrentSpeedTextColor(context);
      speedText.setTextColor(currentSpeedTextColor);
      int currentSpeedUnitTextColor = ViewUtils.getCurrentSpeedUnitTextColor(context);
      speedUnitText.setTextColor(currentSpeedUnitTextColor);
    // Bound to the looper of the thread that builds the view, so the reset runnable updates the
    // text view on that thread.
    handler = new Handler();

    if (Build.VERSION.SDK_INT >= 21) {
        setElevation(3);
    }

    if (context instanceof AppCompatActivity) {
      AppCompatActivity activity = (AppCompatActivity) context;
      LifecycleOwner lifecycleOwner = activity;
      // The view model is scoped to the activity, so this view shares its LiveData with anything
      // else in that activity using NavigationViewModel. Observation follows the activity's
      // lifecycle, not this view's attachment.
      ViewModelProvider provider = new ViewModelProvider(activity,
        (ViewModelProvider.Factory) ViewModelProvider.AndroidViewModelFactory
          .getInstance(activity.getApplication()));
      NavigationViewModel viewModel = provider.get(NavigationViewModel.class);
      viewModel.speedingLiveData.observe(lifecycleOwner, speedingObserver);
        viewModel.garvevelNavLiveData.observe(lifecycleOwner, navigationObserver);
    }
  }

  private void updateSpeedingStyle(boolean speeding) {
    if (speeding) {
        setBackgroundResource(R.drawable.nav_speedometer_current_speeding_shape);
    } else {
      setBackgroundDrawable(background);
    }
    // Text is white while speeding; otherwise it uses the same ViewUtils colors set at start-up.
    speedText.setTextColor(speeding
      ? getResources().getColor(android.R.color.white) : ViewUtils.getCurrentSpeedTextColor(getContext()));
      speedUnitText.setTextColor(speeding
              ? getResources().getColor(android.R.color.white) : ViewUtils.getCurrentSpeedUnitTextColor(getContext()));
  }

  private void startSpeedingAnimation() {
    // Returns unless animationEnabled is set. It also returns while a previous pulse is still
    // running, so pulses do not restart midway.
    if (!animationEnabled) {
      return;
    }
    if (speedingAnimation != null && !speedingAnimation.hasEnded()) {
      return;
    }
    // Shrinks to half size about a pivot at (width, height) in pixels, then reverses once: 2000 ms
    // down and 2000 ms back, 4 s in all.
    speedingAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, getWidth(), getHeight());
    speedingAnimation.setRepeatMode(ScaleAnimation.REVERSE);
    speedingAnimation.setDuration(2000);
    speedingAnimation.setRepeatCount(1);
    setAnimation(speedingAnimation);
    speedingAnimation.start();
  }

  @Override public void onNavigationInit(GarvevelNav garvevelNav) {
    // Removing the listener from the previous instance leaves only the newest one reporting to
    // this view.
    if (this.garvevelNav != null) {
      this.garvevelNav.removeProgressChangeListener(progressListener);
    }
    this.garvevelNav = garvevelNav;
    progressListener = new ProgressChangeListener() {
      @Override public void onProgressChange(Location location, NavProgress navigationProgress) {
        // E.g. a 1000 ms location interval gives a 1500 ms reset delay.
        if (resetDelayMs == -1) {
          resetDelayMs = garvevelNav.getLocationIntervalForSpeedometer() + DEFAULT_RESET_DELAY_MS;
        }

          // Cancels the reset pending from the previous update, along with anything else posted to
          // this handler.
          handler.removeCallbacksAndMessages(null);
          boolean inTunnel = TunnelAuthority.isInTunnel(location, navigationProgress);
          // Locations from the dead reckoning converter are recognised by their provider name.
          boolean deadReckoning = "ai.garvevel.navigation.core.location.reckoning.GarveVelDeadReckoningRouteConverter"
                  .equals(location.getProvider());

          // Shows 0 when the fusion engine's sensor check reports the device as stopped. In a
          // tunnel or on dead-reckoned positions, the location speed is shown instead.
          if (garvevelNav.getFusionLocationEngine().isSensorStoppingCheckingEnabled() && garvevelNav.getFusionLocationEngine().isStopping() && !inTunnel && !deadReckoning) {
              speedText.setText(SpeedUtils.getSpeedStr(0d));
          } else {
              speedText.setText(SpeedUtils.getSpeedStr(location.getSpeed()));
          }

          // The unit label and the reset are set only while a current step exists. Without one,
          // the last speed stays until the next update.
          if (navigationProgress.currentLegProgress != null && navigationProgress.currentLegProgress.currentStepProgress != null && navigationProgress.currentLegProgress.currentStepProgress.currentStep != null) {
              speedUnitText.setText("km/h");
              handler.postDelayed(resetSpeedRunnable, resetDelayMs);
          }
      }
    };
    garvevelNav.addProgressChangeListener(progressListener);
  }

  @Override
  protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (garvevelNav != null) {
          // Re-adds the listener that was removed on detach.
          garvevelNav.addProgressChangeListener(progressListener);
      }
  }

  @Override
  protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Drops any pending reset so it cannot run while the view is detached.
      if (handler != null) {
          handler.removeCallbacksAndMessages(null);
      }
      // The listener is added again when the view is attached.
      if (garvevelNav != null) {
          garvevelNav.removeProgressChangeListener(progressListener);
      }
  }

  private final Runnable resetSpeedRunnable = new Runnable() {
    @Override
    public void run() {
      speedText.setText("0");
    }
  };
}
