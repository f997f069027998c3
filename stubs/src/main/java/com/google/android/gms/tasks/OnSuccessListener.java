// Stand-in for Google Play services' task listener (play-services-tasks), which cannot run
// without the Play services app; same shape as the real interface.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
