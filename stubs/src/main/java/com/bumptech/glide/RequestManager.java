// Stand-in for Glide's RequestManager (see Glide.java for why): starts bitmap requests.
package com.bumptech.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

public class RequestManager {
    @NonNull
    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>();
    }
}
