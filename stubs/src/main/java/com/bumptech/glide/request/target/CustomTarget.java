// Stand-in for Glide's CustomTarget (see com/bumptech/glide/Glide.java for why).
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public abstract class CustomTarget<T> implements Target<T> {
    public CustomTarget() {
    }

    /**
     * Both sizes are ignored; Glide validates and uses them.
     */
    public CustomTarget(int width, int height) {
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
    }
}
