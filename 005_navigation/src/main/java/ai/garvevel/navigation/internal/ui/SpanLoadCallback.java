package ai.garvevel.navigation.internal.ui;

/**
 * ImageSpanTarget calls this after both a successful and a failed load.
 */
public interface SpanLoadCallback {

  /**
   * Called when loading the image of a text span target has finished or failed
   *
   * @param target - the current span being processed
   */
  void onSpanLoaded(ImageSpanTarget target);
}
