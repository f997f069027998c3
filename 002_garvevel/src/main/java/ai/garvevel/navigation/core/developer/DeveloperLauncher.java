/*
 * Starts developer screens by fully qualified class name rather than by class reference; each
 * public method passes a fixed name to one shared launcher that logs and swallows failures.
 */
package ai.garvevel.navigation.core.developer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class DeveloperLauncher {
  public static void launchDeveloperOptionsActivity(Context context) {
    launch(context, "ai.garvevel.navigation.developer.DeveloperOptionsActivity");
  }

  public static void launchRouteLineStyleActivity(Context context) {
    launch(context, "ai.garvevel.navigation.developer.RouteLineStyleActivity");
  }

  public static void launchNavigationStyleActivity(Context context) {
    launch(context, "ai.garvevel.navigation.developer.NavigationStyleActivity");
  }

  private static void launch(Context context, String className) {
    if (context == null) {
      Timber.w("DeveloperLauncher: ignored launch of %s, context is null", className);
      return;
    }

    try {
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(context, className));
      // A non-Activity context, such as the application context, has no task to join, so Android
      // requires FLAG_ACTIVITY_NEW_TASK or startActivity throws.
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    } catch (Exception e) {
      Timber.e(e, "DeveloperLauncher: failed to launch %s", className);
    }
  }
}
