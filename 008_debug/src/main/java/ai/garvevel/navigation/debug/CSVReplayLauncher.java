package ai.garvevel.navigation.debug;

import ai.garvevel.navigation.debug.ui.CSVReplayActivity;
import ai.garvevel.navigation.debug.ui.CSVReplayNavigationActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Entry point for opening CSV replay from host components. */
public final class CSVReplayLauncher {

  /**
   * Extra key for the imported session id; both activities read it, and it is set only when the id
   * is not blank.
   */
  public static final String EXTRA_SESSION_ID =
      "ai.garvevel.navigation.debug.extra.CSV_SESSION_ID";
  public static final String EXTRA_AUTO_START =
      "ai.garvevel.navigation.debug.extra.AUTO_START";

  private CSVReplayLauncher() {}

  /** Opens the local CSV replay UI. */
  public static void start(@NonNull Context context) {
    start(context, null);
  }

  /** Opens the local CSV replay UI and prefills an imported session, without starting replay. */
  public static void start(@NonNull Context context, @Nullable String sessionId) {
    // The public entry points never auto-start; autoStart is always false here.
    start(context, sessionId, false);
  }

  /** Opens the replay navigation UI for one imported session. */
  public static void replaySession(
      @NonNull Context context, @NonNull String sessionId) {
    Intent intent = new Intent(context, CSVReplayNavigationActivity.class);
    intent.putExtra(EXTRA_SESSION_ID, sessionId);
    launch(context, intent);
  }

  private static void start(
      @NonNull Context context,
      @Nullable String sessionId,
      boolean autoStart) {
    Intent intent = new Intent(context, CSVReplayActivity.class);
    // A blank or whitespace-only id adds no extras at all, so the screen opens with nothing
    // prefilled and no auto-start flag.
    if (sessionId != null && !sessionId.trim().isEmpty()) {
      intent.putExtra(EXTRA_SESSION_ID, sessionId);
      intent.putExtra(EXTRA_AUTO_START, autoStart);
    }
    launch(context, intent);
  }

  private static void launch(
      @NonNull Context context, @NonNull Intent intent) {
    // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
    // context such as an application or service.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }
}
