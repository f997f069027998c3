package ai.garvevel.navigation.core.utils;

import timber.log.Timber;

/**
 * Tagged logging through Timber.
 */
public final class LogUtil {

  private LogUtil() {
  }

  public static void d(String tag, String message) {
    Timber.tag(tag).d(message);
  }

  public static void w(String tag, String message) {
    Timber.tag(tag).w(message);
  }

  public static void e(String tag, String message) {
    Timber.tag(tag).e(message);
  }
}
