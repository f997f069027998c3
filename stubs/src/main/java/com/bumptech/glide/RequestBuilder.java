// Stand-in for Glide's RequestBuilder (see Glide.java for why): one bitmap request by URL. into()
// and preload() download on a background thread; loaded bitmaps are kept in memory by URL.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestBuilder<TranscodeType> {
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<>(32);
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "glide-stand-in-loader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String url;
    /**
     * The strategy is stored but never read: nothing goes to disk, and bitmaps are kept only in
     * the in-memory LruCache, which counts entries, so it holds up to 32.
     */
    private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;

    RequestBuilder() {
    }

    @NonNull
    public RequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        this.diskCacheStrategy = strategy;
        return this;
    }

    @NonNull
    public RequestBuilder<TranscodeType> load(@Nullable String url) {
        this.url = url;
        return this;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <Y extends Target<TranscodeType>> Y into(@NonNull Y target) {
        final String requested = url;
        Bitmap cached = requested == null ? null : MEMORY.get(requested);
        if (cached != null) {
            target.onResourceReady((TranscodeType) cached, null);
            return target;
        }
        // An earlier request into the same target is not cancelled here, unlike Glide, so a slower
        // earlier download can still reach the target afterwards.
        LOADER.execute(() -> {
            final Bitmap bitmap = download(requested);
            MAIN.post(() -> {
                if (bitmap != null) {
                    target.onResourceReady((TranscodeType) bitmap, null);
                } else {
                    target.onLoadFailed(null);
                }
            });
        });
        return target;
    }

    public void preload() {
        final String requested = url;
        if (requested == null || MEMORY.get(requested) != null) {
            return;
        }
        LOADER.execute(() -> download(requested));
    }

    @Nullable
    private static Bitmap download(@Nullable String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    MEMORY.put(url, bitmap);
                }
                return bitmap;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
