/*
 * Updates the speedometer on each navigation progress event. It passes the location to the
 * engine's calculator, stores the resulting speed and a timestamp for SpeedUpdateRunnable, and
 * sets the motion state. It then shows the rounded speed and its unit, looks up the speed limit at
 * the current route point and restarts the one-second update loop.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.RoadInfo;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.ProgressChangeListener;
import ai.garvevel.navigation.ui.speed.NavigationSpeedEngine.SpeedMotionState;
import ai.garvevel.navigation.ui.view.CurrentSpeedometerView;

import android.location.Location;
import android.os.SystemClock;
import android.widget.TextView;

public final class SpeedometerProgressListener implements ProgressChangeListener {

    public final CurrentSpeedometerView speedometerView;

    public SpeedometerProgressListener(CurrentSpeedometerView speedometerView) {
        this.speedometerView = speedometerView;
    }

    @Override
    public final void onProgressChange(Location location, NavProgress navProgress) {
        // A missing location, progress or route leaves the view untouched.
        if (location == null) {
            return;
        }
        if (navProgress == null) {
            return;
        }
        if (navProgress.route == null) {
            return;
        }
        // Units default to metric when the route has no options or no unit.
        String unit = navProgress.route.routeOptions() == null ? null : navProgress.route.routeOptions().unit();
        if (unit == null) {
            unit = "metric";
        }
        // Clears every pending callback on the view's handler, including a queued updateRunnable,
        // so only the post at the end keeps a single loop running.
        this.speedometerView.handler.removeCallbacksAndMessages(null);
        this.speedometerView.metric = "metric".equals(unit);
        SpeedEngineState engine = this.speedometerView.engine;
        boolean metric = this.speedometerView.metric;
        long now = SystemClock.elapsedRealtime();
        // SpeedUpdateRunnable measures elapsed time from this timestamp.
        engine.lastUpdateTime = now;
        engine.calculator.updateSpeed(location);
        double speed = engine.calculator.isStationary() ? 0.0D : engine.calculator.getSpeedForUI();
        speed = Math.max(0.0D, speed);
        engine.lastSpeed = speed;
        if (speed > 1.5D) {
            location.hasSpeed();
        }

        SpeedMotionState motionState;
        if (engine.calculator.isStationary()) {
            motionState = SpeedMotionState.STATIONARY;
        } else if (speed > 1.2D) {
            motionState = SpeedMotionState.MOVING;
        } else {
            motionState = SpeedMotionState.MAYBE_STATIONARY;
        }

        engine.motionState = motionState;
        if (location.hasAccuracy()) {
            location.getAccuracy();
        }

        double displayValue = 0.0D;
        if (metric) {
            displayValue = speed * 3.6D;
        } else {
            displayValue = speed * 2.23694D;
        }
        // For example, 25 m/s shows as 90 km/h or 56 mph.
        int displaySpeed = (int) Math.round(displayValue);

        ((TextView)this.speedometerView.speedText).setText(String.valueOf(displaySpeed));
        if ("metric".equals(unit)) {
            this.speedometerView.unitText.setText("km/h");
        } else {
            this.speedometerView.unitText.setText("mph");
        }
        try {
            RoadInfo roadInfo = navProgress.route.roadInfo();
            if (roadInfo != null && roadInfo.maxSpeed() != null) {
                if (navProgress.currentRoutePointIndex >= 0) {
                    double speedLimit = roadInfo.getSpeedLimitAtIndex(navProgress.currentRoutePointIndex);
                    // For non-metric units the limit is divided by 1.609344 and rounded to a
                    // multiple of 5, e.g. 100 gives 62, then 62/5 = 12.4 rounds to 12, giving 60.
                    if (speedLimit > 0 && !"metric".equals(unit)) {
                        // Convert to mph and round to the nearest multiple of 5
                        speedLimit = (int) Math.round(speedLimit / 1.609344);
                        speedLimit = Math.round(speedLimit / 5f) * 5;
                    }
                    this.speedometerView.speedLimit = speedLimit;
                }else {
                    // -1 marks an unknown limit: a negative point index, no road info or max
                    // speed, or any exception during the lookup.
                    this.speedometerView.speedLimit = -1.0;
                }
            }else {
                this.speedometerView.speedLimit = -1.0;
            }
        }catch (Exception e){
            this.speedometerView.speedLimit = -1.0;
        }
        CurrentSpeedometerView.setSpeedProgress(this.speedometerView, displayValue);
        // Without leg or step progress the update loop stays stopped, because the handler was
        // cleared above.
        if(navProgress.currentLegProgress==null||navProgress.currentLegProgress.currentStepProgress==null){
            return;
        }
        this.speedometerView.handler.postDelayed(this.speedometerView.updateRunnable, 1000L);
    }
}
