/*
 * Acts as the user of the app while Drive runs it: Drive calls opened when a screen starts and
 * look as time passes. opened picks an action by the activity's class name and leaves through back
 * or home. look prints only what is new since the previous look: changed view texts, toasts and
 * spoken lines, tracked by counters and the last description. It also prints route and off-route
 * changes, saves one midway screenshot, and answers each newly shown dialog once through answer.
 * describe, find and findNavigationView walk the view tree depth-first; the first two rely on
 * idName to read resource id names.
 */
package ai.garvevel.example;

import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.maps.core.MapView;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.upload.UploadFile;
import ai.garvevel.navigation.ui.NavigationView;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.stubs.server.StorageServer;

import android.app.Activity;
import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the user on the screens the app opens: reads what they show and prints it when it changes,
 * saves PNGs, and presses what a user would (the preview's right button, continue / done when
 * arriving, confirm in the debug settings, back on the developer screens).
 */
final class User {
    private final Drive drive;
    /**
     * Identity-based, so each Dialog object is answered exactly once whatever its equals does.
     */
    private final Set<Dialog> dialogsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private Activity lastSeen;
    /**
     * Description of lastSeen at the previous look; only entries missing from it get printed.
     */
    private List<String> lastShown = List.of();
    /**
     * Index of the next spoken text to print; it only grows, so each line prints once.
     */
    private int spoken;
    /**
     * Index of the next shown toast to print, kept the same way as spoken.
     */
    private int toasts;
    private boolean midwaySaved;
    /**
     * Last printed off-route state; the observer prints only when the value differs from it.
     */
    private boolean offRoute;
    /**
     * View model whose isOffRoute already has an observer, so a second one is not added.
     */
    private NavigationViewModel heardViewModel;
    /**
     * Previous primary route; it starts null, so the first route is not reported as new.
     */
    private DirectionsRoute route;

    User(Drive drive) {
        this.drive = drive;
    }

    /** What the user does when a screen has opened. */
    void opened(Activity activity) throws Exception {
        // Dispatches on the simple class name; activities not listed fall to default and are left
        // alone.
        switch (activity.getClass().getSimpleName()) {
            case "GarveVelPreviewActivity":
                printCameraTarget(activity, "preview opens at");
                // Presses the right button twice, letting 1.5 seconds pass after each press and
                // printing the camera target each time.
                for (int press = 1; press <= 2; press++) {
                    find(activity.getWindow().getDecorView(), "right_btn").performClick();
                    drive.pass(1500);
                    printCameraTarget(activity, "right pressed, camera at");
                }
                drive.screenshot(activity, "preview-after-right");
                // Leaves the preview through the home (up) menu item rather than back.
                shadowOf(activity).clickMenuItem(android.R.id.home);
                break;
            case "DebugNavigationRecordActivity":
                drive.pass(2000);
                look(activity);
                View export = find(activity.getWindow().getDecorView(), "bt_debug_export");
                // Exporting only happens when the screen has an export button.
                if (export != null) {
                    System.out.println("user: exports the first recording");
                    export.performClick();
                    drive.pass(3000);
                    look(activity);
                    // The uploaded report keeps the route request as curl.
                    StorageServer.StoredObject report = drive.storage.get(UploadFile.BUCKET_NAME, NavDataManager.currentNavigation + "_report");
                    String curl = report == null ? "" : new JSONObject(new String(report.content(), StandardCharsets.UTF_8))
                            .getJSONObject("route").getJSONObject("data").optString("curlParam");
                    System.out.println(curl.isEmpty() ? "uploaded report: no curlParam" : "uploaded report: curlParam " + curl);
                }
                drive.screenshot(activity, "DebugNavigationRecordActivity-shown");
                activity.onBackPressed();
                break;
            case "CSVReplayNavigationActivity":
                // Watches the replay of the recorded fixes for as long as the drive took, then leaves.
                for (int second = 0; second < 40; second++) {
                    drive.pass(1000);
                    look(activity);
                }
                drive.screenshot(activity, "CSVReplayNavigationActivity-replayed");
                activity.onBackPressed();
                break;
            case "GarveVelNavDebugActivity":
            case "DeveloperOptionsActivity":
            case "NavigationStyleActivity":
            case "RouteLineStyleActivity":
                // These screens are only shown: wait two seconds, print what they show, save a PNG
                // named after the class, go back.
                drive.pass(2000);
                look(activity);
                drive.screenshot(activity, activity.getClass().getSimpleName() + "-shown");
                activity.onBackPressed();
                break;
            default:
        }
    }

    /** What the user sees on the top screen and its dialogs now; acts on the dialogs. */
    void look(Activity activity) throws IOException {
        // A new screen clears the previous description, so everything it shows is printed on first
        // look.
        if (activity != lastSeen) {
            lastSeen = activity;
            lastShown = List.of();
        }
        List<String> shown = describe(activity.getWindow().getDecorView());
        List<String> changed = new ArrayList<>(shown);
        // removeAll drops every entry already shown; e.g. last [a=1, b=2] and now [a=1, b=3]
        // prints only "b=3", while entries that disappeared print nothing.
        changed.removeAll(lastShown);
        if (!changed.isEmpty()) {
            System.out.println(activity.getClass().getSimpleName() + ": " + String.join(" | ", changed));
        }
        lastShown = shown;
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            // The toast text is read from the shadow's "text" field by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(
                    shadowOf(shadowOf(activity.getApplication()).getShownToasts().get(toasts)), "text"));
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the most recently created TextToSpeech is read; spoken indexes its list of texts.
        List<String> spokenTexts = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
        for (; spoken < spokenTexts.size(); spoken++) {
            System.out.println("spoken: " + spokenTexts.get(spoken));
        }
        NavigationView navigationView = findNavigationView(activity.getWindow().getDecorView());
        NavigationViewModel viewModel = navigationView == null ? null : navigationView.navigationViewModel;
        NavProgress progress = viewModel == null ? null : viewModel.navProgressMutableLiveData.getValue();
        if (viewModel != null && viewModel != heardViewModel) {
            // The off-route flag can turn and turn back between two looks, so it is heard as it changes.
            heardViewModel = viewModel;
            // observeForever is not tied to a lifecycle, so the flag is heard between looks; null
            // counts as not off route.
            viewModel.isOffRoute.observeForever(value -> {
                boolean offRoute = Boolean.TRUE.equals(value);
                if (offRoute != this.offRoute) {
                    this.offRoute = offRoute;
                    System.out.println(offRoute ? "off route, rerouting" : "back on route");
                }
            });
        }
        if (viewModel != null) {
            // What the screen's view model reports beside the screen: off route, a new route.
            DirectionsRoute route = viewModel.primaryRoute.getValue();
            // Reported only when both the previous and current routes exist and are different
            // objects; %.0f rounds, e.g. 1234.6 m prints as 1235 m.
            if (route != null && this.route != null && route != this.route) {
                System.out.println(String.format(Locale.US, "new route: %.0f m, %.0f s", route.distance(), route.duration()));
            }
            // Stored even when null, so a route arriving right after a null one is not reported as
            // new.
            this.route = route;
        }
        // Taken once, the first time at least half the route has been travelled.
        if (!midwaySaved && progress != null && progress.fractionTraveled >= 0.5) {
            midwaySaved = true;
            drive.screenshot(activity, activity.getClass().getSimpleName() + "-midway");
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // add returns false for dialogs already answered, and hidden dialogs are skipped.
            if (dialog.isShowing() && dialogsSeen.add(dialog)) {
                answer(dialog);
            }
        }
    }

    private void answer(Dialog dialog) throws IOException {
        View root = dialog.getWindow().getDecorView();
        System.out.println("dialog " + dialog.getClass().getSimpleName() + ": " + String.join(" | ", describe(root)));
        drive.screenshot(root, View.MeasureSpec.AT_MOST, "dialog-" + dialog.getClass().getSimpleName());
        View record = find(root, "debug_cb_record_flag");
        // Switches recording on only when it is off, so a checked box is never toggled off.
        if (record instanceof CompoundButton && !((CompoundButton) record).isChecked()) {
            System.out.println("user: switches recording on");
            record.performClick();
        }
        // Presses the first of these buttons that exists and is shown, in this order, and then
        // stops; a dialog with none stays open.
        for (String button : new String[] {"debug_confirm", "waypoint_continue", "nav_dialog_done_button"}) {
            View view = find(root, button);
            if (view != null && view.isShown()) {
                System.out.println("user: presses " + button);
                view.performClick();
                return;
            }
        }
    }

    private void printCameraTarget(Activity activity, String what) {
        // If no view has the id mapView, find returns null and this throws NullPointerException.
        MapView mapView = (MapView) find(activity.getWindow().getDecorView(), "mapView");
        // The camera target is printed from the map callback, as latitude,longitude with six
        // decimals.
        mapView.getMapAsync(map -> System.out.println(String.format(Locale.US, "%s %.6f,%.6f", what,
                map.getCameraPosition().target.getLatitude(), map.getCameraPosition().target.getLongitude())));
        drive.idle();
    }

    /** The shown views that have an id: text views' text, spinners, and lists' item counts. */
    private static List<String> describe(View root) {
        List<String> parts = new ArrayList<>();
        describe(root, parts);
        return parts;
    }

    private static void describe(View view, List<String> parts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = idName(view);
        if (name != null) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                // Newlines become spaces so each entry stays on one printed line; empty text views
                // are left out.
                parts.add(name + "=" + ((TextView) view).getText().toString().replace('\n', ' '));
            } else if (view instanceof ProgressBar) {
                parts.add(name + " spinning");
            } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
                parts.add(name + ": " + ((RecyclerView) view).getAdapter().getItemCount() + " items");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), parts);
            }
        }
    }

    private static String idName(View view) {
        // Only resource ids have names (a package in the top byte).
        if (view.getId() == View.NO_ID || view.getId() >>> 24 == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static View find(View view, String idName) {
        // The view itself is checked before its children, so the first match in depth-first order
        // wins; null when none match.
        if (idName.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), idName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static NavigationView findNavigationView(View view) {
        // Same depth-first search as find, returning the first NavigationView or null.
        if (view instanceof NavigationView) {
            return (NavigationView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NavigationView found = findNavigationView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
