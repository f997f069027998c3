package ai.garvevel.example;

import static org.robolectric.Shadows.shadowOf;

import ai.garvevel.navigation.core.navigation.NavigationService;
import ai.garvevel.stubs.server.OfflineRegionServer;
import ai.garvevel.stubs.server.RoutingServer;
import ai.garvevel.stubs.server.StorageServer;
import ai.garvevel.stubs.server.TelemetryCollector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Plays the device's part for the example app: starts the stand-in servers, grants location,
 * starts the app, feeds GPS fixes from a CSV file (or lets the SDK replay the route), runs the
 * main looper in step with the wall clock until the app finishes, the fixes run out or the time
 * limit passes, prints what the app reports and saves a PNG of each screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Drive {
    private static final long TICK_MS = 100;

    private int screens;
    private int printedLogs;
    private boolean failed;
    /** The activities open, the top one last, as the system's back stack. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final User user = new User(this);
    private TextToSpeech speechEngine;
    /** The cloud storage stand-in, where the user's exports go. */
    StorageServer storage;

    @Test
    public void drive() throws Exception {
        String from = System.getProperty("start.from");
        String to = System.getProperty("start.to");
        String via = System.getProperty("start.via");
        List<double[]> fixes = System.getProperty("start.fixes") == null ? null : readFixes(System.getProperty("start.fixes"));
        long limitMs = Long.parseLong(System.getProperty("start.seconds", "300")) * 1000;

        RoutingServer routing = RoutingServer.start();
        TelemetryCollector telemetry = TelemetryCollector.start();
        double[] area = area(from == null ? "0,0" : from + ";" + to + (via == null ? "" : ";" + via));
        OfflineRegionServer offline = OfflineRegionServer.start(area[0], area[1], area[2], area[3]);
        // Debug recordings are uploaded to cloud storage, here its stand-in.
        storage = StorageServer.start();
        System.setProperty("STORAGE_EMULATOR_HOST", storage.baseUrl());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        connectToWifi(app);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The system binds the SDK's navigation service when the app asks for it.
        NavigationService service = Robolectric.buildService(NavigationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationService.class),
                service.onBind(null));

        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra(ExampleActivity.FROM, from)
                .putExtra(ExampleActivity.TO, to)
                .putExtra(ExampleActivity.VIA, via)
                .putExtra(ExampleActivity.OPEN, System.getProperty("start.open", "session"))
                .putExtra(ExampleActivity.SIMULATE, System.getProperty("start.simulate") != null)
                .putExtra(ExampleActivity.ROUTING_URL, routing.baseUrl())
                .putExtra(ExampleActivity.TELEMETRY_URL, telemetry.baseUrl())
                .putExtra(ExampleActivity.OFFLINE_URL, offline.baseUrl())
                .putExtra(ExampleActivity.SHIELD, System.getProperty("start.shield"));
        ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class, intent);
        open(example, "example");

        // The main looper's clock follows the wall clock, as on a device.
        long start = System.currentTimeMillis();
        long fixesStartMs = -1;
        int nextFix = 0;
        String end = null;
        while (end == null) {
            long elapsed = System.currentTimeMillis() - start;
            // Fixes start once the session has asked for locations, at the times the file gives.
            if (fixes != null && fixesStartMs < 0 && !shadowOf(locationManager).getLocationUpdateListeners().isEmpty()) {
                fixesStartMs = elapsed;
            }
            while (fixesStartMs >= 0 && nextFix < fixes.size() && elapsed - fixesStartMs >= seconds(fixes, nextFix) * 1000) {
                shadowOf(locationManager).simulateLocation(fix(fixes.get(nextFix++)));
            }
            Thread.sleep(TICK_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            startedActivities(app);
            startSpeechEngine();
            closeFinishedScreen();
            user.look(stack.get(stack.size() - 1).get());
            printLogs();
            if (failed) {
                end = "the app reported a failure";
            } else if (example.get().isFinishing()) {
                end = "the app finished";
            } else if (fixesStartMs >= 0 && nextFix == fixes.size()
                    && elapsed - fixesStartMs > seconds(fixes, nextFix - 1) * 1000 + 10_000) {
                end = "the fixes ran out";
            } else if (elapsed > limitMs) {
                end = "the time limit passed";
            }
        }
        System.out.println("drive ended: " + end);
        screenshot(stack.get(stack.size() - 1).get(), "end");
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i == stack.size() - 1) {
                stack.get(i).pause();
            }
            stack.get(i).stop().destroy();
        }
        // Time for the SDK to send what it still holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        printLogs();
        System.out.println("spans received by the collector: " + telemetry.spanCount());
        routing.stop();
        telemetry.stop();
        offline.stop();
        storage.stop();
        if (!end.equals("the app finished") && !end.equals("the fixes ran out")) {
            throw new AssertionError(end);
        }
    }

    /** Opens every activity the app started on top of the one below, as the system would, and saves its screen. */
    private void startedActivities(Application app) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                open(Robolectric.buildActivity(type, started), type.getSimpleName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no such activity: " + started, e);
            }
        }
    }

    private void open(ActivityController<? extends Activity> controller, String name) throws Exception {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        stack.add(controller);
        controller.setup();
        if (below != null) {
            below.stop();
        }
        System.out.println("screen opened: " + name);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(controller.get(), name);
        printLogs();
        user.opened(controller.get());
    }

    /** The device's speech engine comes up for each TextToSpeech the app makes. */
    private void startSpeechEngine() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != speechEngine) {
            speechEngine = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    /** When the top screen has finished, it goes and the one below comes back, as on a device. */
    private void closeFinishedScreen() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        if (stack.size() > 1 && top.get().isFinishing()) {
            System.out.println("screen closed: " + top.get().getClass().getSimpleName());
            top.pause().stop().destroy();
            stack.remove(stack.size() - 1);
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in step with the wall clock for a while, as the user waits. */
    void pass(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += TICK_MS) {
            Thread.sleep(TICK_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        }
    }

    /** Prints what the app logged since the last call; an error it logged fails the drive. */
    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ExampleActivity.TAG);
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            System.out.println((item.type >= Log.ERROR ? "FAILED: " : "") + item.msg);
            failed |= item.type >= Log.ERROR;
        }
    }

    private static void connectToWifi(Application app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** A GPS fix from a CSV row lat,lng,seconds,accuracy,speed,bearing, taken now. */
    private static Location fix(double[] row) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(row[0]);
        location.setLongitude(row[1]);
        location.setAccuracy((float) row[3]);
        location.setSpeed((float) row[4]);
        location.setBearing((float) row[5]);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static List<double[]> readFixes(String file) throws IOException {
        List<double[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(file).toPath())) {
            if (line.isBlank() || line.startsWith("#") || line.startsWith("lat")) {
                continue;
            }
            String[] cells = line.split(",");
            double[] row = new double[6];
            for (int i = 0; i < 6; i++) {
                row[i] = Double.parseDouble(cells[i].trim());
            }
            rows.add(row);
        }
        return rows;
    }

    /** west, south, east, north around the points, with half a degree to spare. */
    private static double[] area(String points) {
        double[] area = {180, 90, -180, -90};
        for (String point : points.split(";")) {
            String[] latLng = point.split(",");
            double lat = Double.parseDouble(latLng[0].trim());
            double lng = Double.parseDouble(latLng[1].trim());
            area = new double[] {Math.min(area[0], lng - 0.5), Math.min(area[1], lat - 0.5),
                    Math.max(area[2], lng + 0.5), Math.max(area[3], lat + 0.5)};
        }
        return area;
    }

    /** Seconds of the fix since the first one. */
    private static double seconds(List<double[]> fixes, int index) {
        return fixes.get(index)[2] - fixes.get(0)[2];
    }

    /** Saves a PNG of what the activity shows. */
    void screenshot(Activity activity, String name) throws IOException {
        screenshot(activity.getWindow().getDecorView(), View.MeasureSpec.EXACTLY, name);
    }

    /** Saves a PNG of a window's views, 1080 wide and 1920 high (heightMode EXACTLY) or as high as they need (AT_MOST). */
    void screenshot(View root, int heightMode, String name) throws IOException {
        int width = 1080;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, heightMode));
        int height = root.getMeasuredHeight();
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("start.out", "start-out"));
        dir.mkdirs();
        File file = new File(dir, ++screens + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getAbsolutePath());
    }
}
