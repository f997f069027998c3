/*
 * Ticks the speedometer once a second between location updates and shows the last speed, a decayed
 * speed or zero as the time since the last update grows. SpeedometerProgressListener stamps
 * engine.lastUpdateTime and lastSpeed and then posts this runnable. Each run reads those values,
 * may overwrite lastSpeed, shows the rounded value and posts itself again while the reading is
 * active.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.navigation.ui.speed.NavigationSpeedEngine.SpeedMotionState;
import ai.garvevel.navigation.ui.view.CurrentSpeedometerView;

import android.os.SystemClock;
import android.widget.TextView;

public final class SpeedUpdateRunnable implements Runnable {

    public final CurrentSpeedometerView speedometerView;

    public SpeedUpdateRunnable(CurrentSpeedometerView speedometerView) {
        this.speedometerView = speedometerView;
    }

    @Override
    public final void run() {
        CurrentSpeedometerView view = this.speedometerView;
        SpeedEngineState engine = view.engine;
        // Without an engine the view shows 0 and the runnable is not posted again, which ends the
        // loop.
        if (engine == null) {
            ((TextView)view.speedText).setText("0");
            return;
        }
        boolean metric = view.metric;
        long now = SystemClock.elapsedRealtime();
        long lastUpdateTime = engine.lastUpdateTime;
        SpeedReading reading;
        if (lastUpdateTime <= 0L) {
            reading = SpeedEngineState.emptyReading();
        } else {
            // Time since the last location update
            long deltaMs = Math.max(0L, now - lastUpdateTime);

            // The stationary state always zeroes the held speed, whatever time has passed.
            if (engine.motionState == SpeedMotionState.STATIONARY) {
                engine.lastSpeed = 0.0D;
                reading = SpeedEngineState.emptyReading();
            } else if (deltaMs > 3000L && engine.lastSpeed <= 1.5D) {
                engine.lastSpeed = 0.0D;
                reading = SpeedEngineState.emptyReading();
            } else if (deltaMs <= 6000L) {
                double speed = engine.lastSpeed;
                double displayValue;
                if (metric) {
                    displayValue = speed * 3.6D;
                } else {
                    displayValue = speed * 2.23694D;
                }
                reading = new SpeedReading(displayValue, (int) Math.round(displayValue), true);
            } else if (deltaMs >= 30000L) {
                engine.lastSpeed = 0.0D;
                reading = SpeedEngineState.emptyReading();
            } else {
                // Decay the held speed while no new location update arrives
                double speed = engine.lastSpeed;
                if (deltaMs > 6000L) {
                    double factor;
                    if (deltaMs <= 15000L) {
                        // The factor falls linearly from 1 at 6 s to 0.5 at 15 s, e.g. 9 s gives 1
                        // - 3000/9000 * 0.5 = 0.833.
                        factor = Math.max(0.0D, Math.min(1.0D, (deltaMs - 6000L) / 9000.0D)) * -0.5D + 1.0D;
                        speed = factor * speed;
                    } else if (deltaMs > 30000L) {
                        speed = 0.0D;
                    } else {
                        // The factor then falls from 0.5 at 15 s to 0 at 30 s, e.g. 22.5 s gives
                        // 0.25.
                        factor = Math.max(0.0D, Math.min(1.0D, (deltaMs - 15000L) / 15000.0D)) * -0.5D + 0.5D;
                        speed = factor * speed;
                    }
                }
                double scaledSpeed = Math.max(0.0D, speed);
                // The decayed value is stored back, so each one-second run scales an already
                // reduced speed again and the decay compounds.
                engine.lastSpeed = scaledSpeed;

                // Cut low-speed noise after the timeout
                if (deltaMs > 3000L && scaledSpeed <= 1.5D) {
                    engine.lastSpeed = 0.0D;
                    reading = SpeedEngineState.emptyReading();
                } else {
                    double displayValue;
                    if (metric) {
                        displayValue = scaledSpeed * 3.6D;
                    } else {
                        displayValue = scaledSpeed * 2.23694D;
                    }
                    reading = new SpeedReading(displayValue, (int) Math.round(displayValue), true);
                }
            }
        }

        ((TextView)this.speedometerView.speedText).setText(String.valueOf(reading.speedValue));
        CurrentSpeedometerView.setSpeedProgress(this.speedometerView, reading.speedValue);
        if (reading.active) {
            this.speedometerView.handler.postDelayed(this, 1000L);
        }
    }
}
