/*
 * Keeps one shared instance that holds two lists: banner image entries waiting for spans, and the
 * image span targets made from them. BannerTextBuilder fills spanEntries. applyImageSpans then
 * turns each pending entry into an ImageSpanTarget over one shared SpannableStringBuilder and
 * empties the pending list. preloadImages is a separate static step that fills Glide's disk cache
 * for each component whose image URL is not empty.
 */
package ai.garvevel.navigation.internal.ui;

import ai.garvevel.kits.directions.models.instruction.BannerComponents;
import ai.garvevel.kits.directions.models.instruction.BannerText;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/** Caches and manages Glide image loading for navigation banner icons. */
public final class BannerImageCache {
    /**
     * Created lazily by BannerTextBuilder's constructor while it holds the lock on this class.
     */
    public static BannerImageCache instance;

    public final ArrayList<BannerInstruction> spanEntries = new ArrayList<>();
    public final ArrayList<ImageSpanTarget> imageTargets = new ArrayList<>();
    public boolean loaded;

    /**
     * Preloads banner images into Glide's disk cache.
     */
    public static void preloadImages(Context context, BannerText bannerText) {
        List<BannerComponents> components = bannerText.components();
        // A null or empty component list returns before any Glide request is made.
        if (components == null || components.isEmpty()) {
            return;
        }
        for (BannerComponents component : components) {
            if (!TextUtils.isEmpty(component.imageUrl())) {
                Glide.with(context)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .load(component.imageUrl())
                        .preload();
            }
        }
    }

    /** Creates an image span target for each pending entry and clears the pending entries. */
    public void applyImageSpans(TextView view, String plainText) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(plainText);
        for (BannerInstruction entry : spanEntries) {
            BannerImageCache cache = this;
            // Every target shares the same spannable and gets a callback that removes that target
            // from imageTargets.
            final ImageSpanTarget target = new ImageSpanTarget(view, spannable, spanEntries, entry, (t) -> cache.imageTargets.remove(t));
            imageTargets.add(target);
        }
        // Clearing here means a repeated call makes no new targets until entries are added again.
        spanEntries.clear();
    }
}
