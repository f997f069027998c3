/*
 * Receives activity-recognition results through the PendingIntent from getPendingIntent and
 * re-broadcasts the most probable activity inside the app. The broadcast goes through
 * LocalBroadcastManager with action "detected_activity" and the DetectedActivity under
 * "detected_activity_PARAM". IntentService handles each intent on a worker thread, one at a time.
 */
package ai.garvevel.navigation.core.location.deadreckoning;

import ai.garvevel.navigation.core.utils.LogUtil;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class NBActivityRecognitionIntentService extends IntentService {

    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, NBActivityRecognitionIntentService.class);
        // Request code 1 with the same intent returns the same PendingIntent, and on API 23 and
        // above FLAG_UPDATE_CURRENT updates it. It must stay mutable so the recognition service can
        // add its result to the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }else{
            // Below API 23 no flags are passed, so an existing matching PendingIntent is returned
            // as it is.
            return PendingIntent.getService(context, 1, intent, 0);
        }
    }

    public NBActivityRecognitionIntentService() {
        // IntentService uses this name for its worker thread.
        super("Garvevel Activity Recognition");
    }

    private void broadcastResult(DetectedActivity activity){
        // The label is used only for the log; any type other than the four mapped ones logs
        // "UNKNOWN", while the broadcast always carries the full DetectedActivity.
        String typeString = "UNKNOWN";
        switch (activity.getType()){
            case 	DetectedActivity.IN_VEHICLE: typeString = "Vehicle";break;
            case 	DetectedActivity.ON_BICYCLE: typeString = "Bike";break;
            case 	DetectedActivity.ON_FOOT: typeString = "foot";break;
            case 	DetectedActivity.STILL: typeString = "Still";break;
        }
        LogUtil.e("IntentService","broadcastResult:"+typeString);
        Intent localIntent = new Intent("detected_activity");
        localIntent.putExtra("detected_activity_PARAM", activity);
        // 发送广播
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        LogUtil.e("IntentService","onHandleIntent");
        // extractResult returns null for an intent that carries no recognition result, and such
        // intents are ignored.
        ActivityRecognitionResult recognitionResult = ActivityRecognitionResult.extractResult(intent);
        if (recognitionResult != null) {
            LogUtil.e("IntentService","recognitionResult:"+recognitionResult);
            broadcastResult(recognitionResult.getMostProbableActivity());
        }
    }
}
