/*
 * Android service that holds activity recognition requests while dead reckoning runs, started and
 * stopped by GPSOfflineRouter through the static helpers. onCreate builds an
 * ActivityRecognitionClient and a PendingIntent from NBActivityRecognitionIntentService, then
 * requests updates every 3000 ms. onDestroy removes the updates for that same PendingIntent. The
 * Task listeners only log outcomes.
 */
package ai.garvevel.navigation.core.location.deadreckoning;

import ai.garvevel.navigation.core.utils.LogUtil;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class NBActivityRecognitionService extends Service {

  public static void startActivityService(Context context) {
    // Repeated starts on a running instance reach only onStartCommand, so updates are requested
    // once per created instance.
    context.startService(new Intent(context, NBActivityRecognitionService.class));
  }

  public static void stopActivityService(Context context) {
    LogUtil.e("RecognitionService", "call stop");
    // Once stopped and unbound, the instance is destroyed, which runs onDestroy and removes the
    // activity updates.
    context.stopService(new Intent(context, NBActivityRecognitionService.class));
  }

  private static final long DETECTION_INTERVAL_IN_MILLISECONDS = 3000;
  /**
   * Created in onCreate and reused in stopActivityRecognition, since removal must name the
   * PendingIntent used for the request.
   */
  private PendingIntent pendingIntent;
  private ActivityRecognitionClient recognitionClient;
  private final LocalBinder binder = new LocalBinder();

  /**
   * Class to allow connections to this service.
   */
  public class LocalBinder extends Binder {
    /**
     * Lets in-process clients that bind reach this instance directly; onBind always hands out this
     * single binder.
     */
    NBActivityRecognitionService getService() {
      return NBActivityRecognitionService.this;
    }
  }

  @SuppressLint("MissingPermission")
  private void startActivityRecognition() {
    // Null only before onCreate; in that case start and stop do nothing.
    if (recognitionClient != null) {
      recognitionClient
          .requestActivityUpdates(
              DETECTION_INTERVAL_IN_MILLISECONDS, pendingIntent)
          .addOnSuccessListener(
              new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                  LogUtil.e("startRecognition", "succeed");
                }
              })
          .addOnFailureListener(
              new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                  LogUtil.e("startRecognition", "failed");
                }
              });
    }
  }

  @SuppressLint("MissingPermission")
  private void stopActivityRecognition() {
    LogUtil.e("RecognitionService", "stopActivityRecognition");
    if (recognitionClient != null) {
      LogUtil.e("RecognitionService", "stopActivityRecognition 2");
      // Removes activity updates for the PendingIntent
      recognitionClient
          .removeActivityUpdates(pendingIntent)
          .addOnSuccessListener(
              new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                  LogUtil.e("stopRecognition", "succeed");
                }
              })
          .addOnFailureListener(
              new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                  LogUtil.e("stopRecognition", "succeed");
                }
              });
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    LogUtil.e("RecognitionService", "onCreate");
    recognitionClient = new ActivityRecognitionClient(this);
    pendingIntent = NBActivityRecognitionIntentService.getPendingIntent(this);
    startActivityRecognition();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    LogUtil.e("RecognitionService", "onStartCommand");
    super.onStartCommand(intent, flags, startId);
    // START_STICKY asks the system to recreate the service after it is killed; onCreate then
    // requests updates again.
    return START_STICKY;
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    LogUtil.e("RecognitionService", "onDestroy");
    // Removal runs asynchronously, so the service may already be gone by the time its listeners
    // log.
    stopActivityRecognition();
  }
}
