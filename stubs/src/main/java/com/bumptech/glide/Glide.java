// Stand-in for Glide (com.github.bumptech.glide): the real library needs AndroidX AARs and
// generated modules not set up here. This one loads bitmaps by URL for real: it downloads them on a
// background thread, decodes them with BitmapFactory, keeps them in memory, and hands them to the
// target on the main thread.
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

public final class Glide {
    private static final RequestManager REQUEST_MANAGER = new RequestManager();

    private Glide() {
    }

    @NonNull
    public static RequestManager with(@NonNull Context context) {
        return REQUEST_MANAGER;
    }
}
