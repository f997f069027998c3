package ai.garvevel.navigation.internal.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;

/**
 * Custom {@link CustomTarget} used to handle Glide's callback on the image to use with an {@link
 * ImageSpan}
 *
 */
public final class ImageSpanTarget extends CustomTarget<Bitmap> {

  public final TextView textView;
  public final SpannableStringBuilder text;
  public final BannerInstruction segment;
  public final ArrayList<BannerInstruction> segments;
  public final SpanLoadCallback callback;

  public ImageSpanTarget(
      TextView textView,
      SpannableStringBuilder text,
      ArrayList<BannerInstruction> segments,
      BannerInstruction segment,
      SpanLoadCallback callback) {
    this.textView = textView;
    this.text = text;
    this.segments = segments;
    this.segment = segment;
    this.callback = callback;
  }

  @Override
  public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
    final BitmapDrawable glideImage = new BitmapDrawable(textView.getContext().getResources(), resource);
    int height = textView.getLineHeight();
    // The width keeps the bitmap's aspect ratio at line height. For example, a 100x50 bitmap with
    // a 40 px line is drawn 80x40.
    int width = (resource.getWidth() * height / resource.getHeight());
    glideImage.setBounds(0, 0, width, height);
    // The span replaces the reference text starting at activeIndex. With no reference it covers
    // one character.
    final int dir = segment.activeIndex;
    text.setSpan(
            new ImageSpan(glideImage),
            dir,
            dir + (segment.reference != null ? segment.reference.length() : 1),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Text is pushed to the view each time a segment loads, so spans from every segment appear
    // whatever order they finish in.
    textView.setText(text);

    if (callback != null) {
      callback.onSpanLoaded(this);
    }
  }

  @Override
  public void onLoadCleared(@Nullable Drawable placeholder) {
    // Empty
  }

  @Override
  public void onLoadFailed(@Nullable Drawable errorDrawable) {
    // On failure this segment keeps its plain text with no image; the rest of the text stays.
    textView.setText(text);

    if (callback != null) {
      callback.onSpanLoaded(this);
    }
  }

}
