/*
 * Checks that a recognition result reaching NBActivityRecognitionIntentService through its
 * PendingIntent is broadcast in-app as the most probable activity. The test registers a local
 * receiver, then starts and creates NBActivityRecognitionService. It sends a two-activity result
 * through the pending intent, finds the intent service among the started services, and runs it by
 * hand.
 */
package ai.garvevel.navigation.core.location.deadreckoning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NBActivityRecognitionServiceTest {

    @Test
    public void theMostProbableDetectedActivityIsBroadcastInsideTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<DetectedActivity> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast's DetectedActivity is collected from the detected_activity_PARAM
                // extra.
                received.add(intent.getParcelableExtra("detected_activity_PARAM"));
            }
        }, new IntentFilter("detected_activity"));
        NBActivityRecognitionService.startActivityService(app);
        Robolectric.buildService(NBActivityRecognitionService.class).create();

        // What the device's recognition service sends to the PendingIntent updates were asked for.
        Intent result = new Intent();
        // IN_VEHICLE at 75 outranks STILL at 20, so it is the activity expected in the broadcast.
        new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(DetectedActivity.STILL, 20),
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 75)), 1L, 1L).writeToIntent(result);
        // The result intent is sent as the fill-in intent, so its extras reach the intent service.
        NBActivityRecognitionIntentService.getPendingIntent(app).send(app, 0, result);
        Intent delivered = shadowOf(app).getNextStartedService();
        // Other services may have been started first, so they are skipped until the start
        // addressed to the intent service.
        while (!NBActivityRecognitionIntentService.class.getName().equals(delivered.getComponent().getClassName())) {
            delivered = shadowOf(app).getNextStartedService();
        }
        // handleIntent runs the intent service's work on this thread.
        Robolectric.buildIntentService(NBActivityRecognitionIntentService.class, delivered).handleIntent();
        // Local broadcasts are delivered through the main looper, so it is idled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(DetectedActivity.IN_VEHICLE, received.get(0).getType());
        assertEquals(75, received.get(0).getConfidence());
    }
}
