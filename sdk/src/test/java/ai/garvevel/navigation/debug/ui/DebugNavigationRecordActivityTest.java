/*
 * Runs the debug recording flow across DebugGarvevelNavActivity and DebugNavigationRecordActivity.
 * It uses Robolectric activity controllers, a local StorageServer whose address goes into the
 * STORAGE_EMULATOR_HOST system property, and MMKV stores named after each record. The first test
 * records a simulated drive, exports its report, deletes the record, imports the report by name
 * and replays it with a speed change, checking each step against storage contents, the list
 * adapter or toasts. The second test seeds a report straight into storage and imports it twice,
 * expecting one copy of its fixes. The helpers find list rows, walk the view tree and pump the
 * main looper while background work finishes.
 */
package ai.garvevel.navigation.debug.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.navigation.NavigationService;
import ai.garvevel.navigation.core.navigation.SessionFixture;
import ai.garvevel.navigation.debug.R;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.debug.upload.UploadFile;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavigationLauncher;
import ai.garvevel.navigation.ui.NavigationViewModel;
import ai.garvevel.stubs.server.StorageServer;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tencent.mmkv.MMKV;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * A drive on the debug navigation screen with recording switched on in its notice dialog, then the
 * recordings list: the record, its upload to the cloud storage stand-in, delete, and import back.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugNavigationRecordActivityTest {
    /**
     * A fresh server for each test, started in setUp and stopped in tearDown.
     */
    private StorageServer storage;

    @Before
    public void setUp() throws Exception {
        storage = StorageServer.start();
        // Set before any activity starts and cleared in tearDown, so the address does not leak
        // into other tests.
        System.setProperty("STORAGE_EMULATOR_HOST", storage.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("STORAGE_EMULATOR_HOST");
        storage.stop();
    }

    @Test
    public void recordedDriveIsListedUploadedAndImportedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
        NavigationService service = SessionFixture.bindableService();
        // What the host app does: initialise the recorder and switch on debug mode.
        NavDataManager.init(app);
        DebugTools.setDebugLocationConfig(app, true, 500, 500, 0, false);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationLauncher.startNavigation(host, NavLauncherConfig.builder(route).shouldSimulateRoute(true).build());
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The launcher's intent targets the class that DebugTools reports as its debug navigation
        // activity.
        assertEquals(DebugTools.getDebugNavActivityPath(), intent.getComponent().getClassName());
        ActivityController<DebugGarvevelNavActivity> drive = Robolectric.buildActivity(DebugGarvevelNavActivity.class, intent).setup();
        // Idling lets the notice dialog appear; ticking the record box and then confirming
        // switches recording on before the drive.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        notice.findViewById(R.id.debug_cb_record_flag).performClick();
        notice.findViewById(R.id.debug_confirm).performClick();
        // Eight seconds of driving on the bound service produce the fixes to record.
        SessionFixture.drive(service, Duration.ofSeconds(8));
        drive.pause().stop().destroy();
        // The first record's fixes are kept in an MMKV store named currentNavigation plus _0; more
        // than three entries show the drive was captured.
        String record = NavDataManager.currentNavigation + "_0";
        int recordedFixes = (int) MMKV.mmkvWithID(record).count();
        assertTrue("fixes recorded: " + recordedFixes, recordedFixes > 3);

        DebugTools.startNavigationRecordPage(host);
        ActivityController<DebugNavigationRecordActivity> listController = Robolectric.buildActivity(
                DebugNavigationRecordActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible();
        DebugNavigationRecordActivity list = listController.get();
        View row = row(list, record);

        // Export uploads the report of the drive.
        row.findViewById(R.id.bt_debug_export).performClick();
        // The export uploads the report under currentNavigation plus _report in
        // UploadFile.BUCKET_NAME.
        String reportName = NavDataManager.currentNavigation + "_report";
        // Waits for both the stored object and the Upload success toast, since either can come
        // first.
        await(() -> storage.get(UploadFile.BUCKET_NAME, reportName) != null && "Upload success".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = new JSONObject(new String(storage.get(UploadFile.BUCKET_NAME, reportName).content(), StandardCharsets.UTF_8));
        // The exported report holds the route JSON under route.importData and one rawLocation
        // entry for each recorded fix.
        assertEquals(route.toJson(), report.getJSONObject("route").getString("importData"));
        assertEquals(recordedFixes, report.getJSONArray("rawLocation").length());
        // row is called again because it idles the looper and re-reads the list after the upload.
        assertEquals(View.GONE, row(list, record).findViewById(R.id.bt_debug_export).getVisibility());

        // Long press selects the record; OK deletes it.
        row(list, record).performLongClick();
        // OK acts on the record that the long press selected.
        list.findViewById(R.id.bt_ok).performClick();
        // Deletion completes asynchronously, so the test waits until the adapter is empty.
        await(() -> ((RecyclerView) list.findViewById(R.id.rcv_record)).getAdapter().getItemCount() == 0);
        // Deleting the record also empties its MMKV store.
        assertEquals(0, MMKV.mmkvWithID(record).count());

        // Import by file name downloads the report and stores the drive again.
        list.findViewById(R.id.icon_add_circle).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the import_from_file_name item, as a tap on
        // that entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.import_from_file_name));
        AlertDialog importDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's text field is found by walking its decor view.
        EditText name = firstChild(importDialog.getWindow().getDecorView(), EditText.class);
        name.setText(reportName);
        // The neutral button starts the import of the named report.
        importDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waits for the Import success toast and for one row back in the list.
        await(() -> "Import success".equals(ShadowToast.getTextOfLatestToast())
                && ((RecyclerView) list.findViewById(R.id.rcv_record)).getAdapter().getItemCount() == 1);

        // The drive comes back under the same record name, listed as imported, with the same route
        // JSON and fix count that were exported.
        assertTrue(NavDataManager.getImportRecords().contains(record));
        assertEquals(route.toJson(), NavDataManager.getRouteData(record));
        assertEquals(recordedFixes, MMKV.mmkvWithID(record).count());
        // An imported record is not exported again.
        assertEquals(View.GONE, row(list, record).findViewById(R.id.bt_debug_export).getVisibility());

        // Play replays the imported fixes on the debug navigation screen, with speed up.
        row(list, record).findViewById(R.id.bt_debug_play).performClick();
        // The replay screen is built from the intent that the play button started on the list
        // activity.
        ActivityController<DebugGarvevelNavActivity> replay = Robolectric.buildActivity(
                DebugGarvevelNavActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        List<Location> replayed = new ArrayList<>();
        // The observer is registered before driving so the first replayed fix is captured.
        new ViewModelProvider(replay.get(), ViewModelProvider.AndroidViewModelFactory.getInstance(app))
                .get(NavigationViewModel.class).rawLocationLiveData.observeForever(replayed::add);
        SessionFixture.drive(service, Duration.ofSeconds(2));
        // The speed label starts at x1; a click on the first FloatingActionButton in the
        // navigation view raises it to x1.5.
        assertEquals("x1", replay.get().playSpeedView.getText().toString());
        firstChild(replay.get().getNavigationView(), FloatingActionButton.class).performClick();
        assertEquals("x1.5", replay.get().playSpeedView.getText().toString());
        SessionFixture.drive(service, Duration.ofSeconds(3));
        // Fixes are stored as parcelable Locations keyed by their index as a string; entry 0 must
        // be the first one replayed, matched to 1e-9.
        Location first = MMKV.mmkvWithID(record).decodeParcelable("0", Location.class);
        assertTrue(replayed.size() > 2);
        assertEquals(first.getLatitude(), replayed.get(0).getLatitude(), 1e-9);
        assertEquals(first.getLongitude(), replayed.get(0).getLongitude(), 1e-9);
        // Both controllers are taken through pause, stop and destroy before the test ends.
        replay.pause().stop().destroy();
        listController.pause().stop().destroy();
    }

    /** A report imported a second time replaces its fixes instead of adding them again. */
    @Test
    public void importingAReportTwiceKeepsOneCopyOfItsFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        NavDataManager.init(app);
        DirectionsRoute route = SessionFixture.fetchTwoLegRoute();
        // Three fixes on one latitude, 0.001 degrees of longitude and 1000 ms apart, each wrapped
        // in a data object.
        JSONArray fixes = new JSONArray();
        for (int i = 0; i < 3; i++) {
            fixes.put(new JSONObject().put("data", new JSONObject().put("latitude", 1.3).put("longitude", 103.8 + i * 0.001)
                    .put("altitude", 0).put("speed", 10).put("bearing", 90).put("time", 1000L * i)
                    .put("accuracy", 5).put("provider", "gps")));
        }
        // Unlike the exported layout, this report keeps its fixes under location and its route
        // under route.data.importData.
        JSONObject report = new JSONObject().put("location", fixes)
                .put("route", new JSONObject().put("data", new JSONObject().put("importData", route.toJson())));
        // The report is placed in the same bucket the import reads from, so no export is needed.
        storage.put(UploadFile.BUCKET_NAME, "2024_05_06_07_08_09_report", "application/json",
                report.toString().getBytes(StandardCharsets.UTF_8));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DebugTools.startNavigationRecordPage(host);
        ActivityController<DebugNavigationRecordActivity> listController = Robolectric.buildActivity(
                DebugNavigationRecordActivity.class, shadowOf(host).getNextStartedActivity()).setup().visible();
        // The same file name is imported twice in a row.
        for (int time = 1; time <= 2; time++) {
            // Counting toasts first makes each round wait for a new Import success toast and not
            // the one left from the previous round.
            int toasts = ShadowToast.shownToastCount();
            listController.get().findViewById(R.id.icon_add_circle).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.import_from_file_name));
            AlertDialog importDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            firstChild(importDialog.getWindow().getDecorView(), EditText.class).setText("2024_05_06_07_08_09_report");
            importDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            await(() -> ShadowToast.shownToastCount() > toasts && "Import success".equals(ShadowToast.getTextOfLatestToast()));
        }

        // Three entries after two imports: the store named from the report prefix plus _0 holds a
        // single copy.
        assertEquals(3, MMKV.mmkvWithID("2024_05_06_07_08_09_0").count());
        listController.pause().stop().destroy();
    }

    private static View row(DebugNavigationRecordActivity activity, String record) {
        // Idles the main looper first so pending adapter updates are laid out before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rcv_record);
        // Only rows currently attached as children are searched, matched on the text of
        // tv_debug_record_name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (record.contentEquals(((TextView) row.findViewById(R.id.tv_debug_record_name)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + record + " among " + list.getChildCount());
    }

    /** The first view of that type in the tree, depth first. */
    private static <T extends View> T firstChild(View view, Class<T> type) {
        // The view itself counts, so a match at the root is returned before any child is visited.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstChild(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // null means nothing in this subtree matched.
        return null;
    }

    /** Lets the background work (upload, delete, import) finish and its results reach the main thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 s, idling the main looper each round.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // done is checked once more, so a condition that becomes true on the last idle still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
