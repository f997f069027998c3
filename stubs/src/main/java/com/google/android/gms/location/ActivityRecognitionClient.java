// Stand-in for Google Play services' ActivityRecognitionClient (play-services-location), which
// cannot run without the Play services app. This device has no activity recognition service: an
// update request is accepted, but no activity is ever detected, so nothing is sent to its
// PendingIntent; results reach the app only when something sends such an intent itself (see
// ActivityRecognitionResult.writeToIntent).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

public class ActivityRecognitionClient {

    public ActivityRecognitionClient(Context context) {
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        if (callbackIntent == null) {
            return Task.forException(new IllegalArgumentException("PendingIntent must not be null"));
        }
        return Task.forResult(null);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        return Task.forResult(null);
    }
}
