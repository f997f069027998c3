/*
 * Sets up the SDK from its intent extras, then runs one flow chosen by the OPEN extra: an
 * in-activity GarvevelNav session, offline or region tasks, an SDK screen, or a Compose screen.
 * The shield extra skips all of this and finishes at once. Flows that need a route fetch it first
 * and continue with the first route returned. Screens the activity starts are paired with a
 * follow-up stored in onReturn, which onRestart runs once when the activity comes back to the
 * front. Every flow reports through show and fail, and the session flow keeps its own off-route,
 * arrival and dead-reckoning state across progress callbacks.
 */
package ai.garvevel.example;

import ai.garvevel.kits.directions.models.DirectionsRoute;
import ai.garvevel.kits.directions.models.RouteRequestParams;
import ai.garvevel.kits.directions.models.instruction.BannerText;
import ai.garvevel.kits.geojson.Point;
import ai.garvevel.kits.geojson.utils.PolylineUtils;
import ai.garvevel.maps.Garvevel;
import ai.garvevel.maps.location.engine.LocationEngine;
import ai.garvevel.maps.location.engine.LocationEngineProvider;
import ai.garvevel.navigation.core.instrumentation.NBTelemetryConfiguration;
import ai.garvevel.navigation.core.location.reckoning.DeadReckoningUtils;
import ai.garvevel.navigation.core.location.replay.ReplayRouteLocationEngine;
import ai.garvevel.navigation.core.milestone.BannerInstructionMilestone;
import ai.garvevel.navigation.core.deubg.DebugTools;
import ai.garvevel.navigation.core.developer.DeveloperLauncher;
import ai.garvevel.navigation.core.navigation.GarvevelNav;
import ai.garvevel.navigation.core.navigation.NavEngineConfig;
import ai.garvevel.navigation.core.navigator.NavProgress;
import ai.garvevel.navigation.core.navigator.StepProgress;
import ai.garvevel.navigation.core.offline.HealthStatus;
import ai.garvevel.navigation.core.offline.NBNavigationTaskCallback;
import ai.garvevel.navigation.core.offline.OfflineDownloadNetworkPolicy;
import ai.garvevel.navigation.core.offline.OfflineRegionCatalogSyncResult;
import ai.garvevel.navigation.core.offline.OfflineRegionDeleteData;
import ai.garvevel.navigation.core.offline.OfflineRegionDownloadData;
import ai.garvevel.navigation.core.offline.OfflineRegionListResult;
import ai.garvevel.navigation.core.offline.OfflineRegionListRow;
import ai.garvevel.navigation.core.offline.RouteMode;
import ai.garvevel.navigation.core.offroute.OffRouteEvent;
import ai.garvevel.navigation.core.offroute.OffRouteListener;
import ai.garvevel.navigation.core.routefetcher.GarvevelReroutingCallback;
import ai.garvevel.navigation.core.routefetcher.GarvevelRoutingCallback;
import ai.garvevel.navigation.core.routefetcher.SimpleRouteFetcher;
import ai.garvevel.navigation.core.utils.RouteUtils;
import ai.garvevel.navigation.debug.data.NavDataManager;
import ai.garvevel.navigation.shields.ShieldConstants;
import ai.garvevel.navigation.shields.chache.ShieldManager;
import ai.garvevel.navigation.shields.chache.SpriteBuilder;
import ai.garvevel.navigation.core.offroute.NbLogger;
import ai.garvevel.navigation.debug.CSVReplayLauncher;
import ai.garvevel.navigation.ui.DefaultOfflineConfigs;
import ai.garvevel.navigation.ui.GarveVelPreviewActivity;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.navigation.ui.NavLauncherConfig;
import ai.garvevel.navigation.ui.NavViewConfig;
import ai.garvevel.navigation.ui.NavigationLauncher;
import ai.garvevel.navigation.ui.listeners.NavigationListener;
import ai.garvevel.navigation.ui.listeners.RouteListener;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * What an app using the SDK does: it sets the access key and the base URLs, fetches a route and
 * opens the SDK entry named in its intent. It shows what the SDK reports and logs it under TAG.
 */
public class ExampleActivity extends ComponentActivity {
    /**
     * Every line written by show or fail goes to this tag; fail logs at error level, and Drive's
     * log check treats such lines as a failed run.
     */
    public static final String TAG = "Example";
    /** Extras: points as "lat,lng" (via: "lat,lng;lat,lng"), the servers' base URLs, the entry. */
    public static final String FROM = "from", TO = "to", VIA = "via", OPEN = "open", SIMULATE = "simulate",
            ROUTING_URL = "routing", TELEMETRY_URL = "telemetry", OFFLINE_URL = "offline",
            SHIELD = "shield";
    /**
     * The same key goes to Garvevel.getInstance and to each GarvevelNav that startSession creates.
     */
    private static final String ACCESS_KEY = "example-key";

    /**
     * Receives every reported line; the BOTTOM gravity set in onCreate keeps the newest lines at
     * the lower edge.
     */
    private TextView text;
    /**
     * Non-null only while a session from startSession runs; onProgress nulls it after the final
     * arrival, so onDestroy does not stop it a second time.
     */
    private GarvevelNav navigation;
    private final RouteUtils routeUtils = new RouteUtils();
    /**
     * Set by the session's milestone listener on an arrival event and cleared when onProgress
     * accepts that arrival or a new route arrives; arrival is declared only while it is true.
     */
    private boolean arrivalBannerSeen;
    /**
     * Index of the last leg whose arrival was reported, or -1 before any. onProgress only reports
     * a leg with a greater index, so each leg of a route arrives at most once.
     */
    private int arrivedLeg = -1;
    /**
     * The off-route state last shown, so userOffRoute reports only changes; onRerouteReady resets
     * it.
     */
    private boolean offRoute;
    /**
     * Whether the last progress location was a dead-reckoning replay location; it is compared so
     * only transitions are shown.
     */
    private boolean deadReckoning;
    /**
     * Used to build the OffRouteEvent for a reroute request; null until the first progress
     * callback.
     */
    private NavProgress lastProgress;
    /**
     * All routes from the last successful fetch, handed on as alternatives by launcherConfig and
     * composeConfig; rerouting does not replace them.
     */
    private List<DirectionsRoute> routes;
    /** What the app does when the user comes back from the SDK screen it opened. */
    private Runnable onReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        text.setTextSize(14);
        text.setGravity(Gravity.BOTTOM);
        setContentView(text);

        Intent intent = getIntent();
        // The instance and base URIs are set before any flow below starts, so the first route
        // fetch already runs with the intent's URLs.
        Garvevel.getInstance(this, ACCESS_KEY);
        Garvevel.setBaseUri(intent.getStringExtra(ROUTING_URL));
        NBNavigation.setApiBaseUri(intent.getStringExtra(ROUTING_URL));
        NBTelemetryConfiguration.setDefaultHost(intent.getStringExtra(TELEMETRY_URL));
        DefaultOfflineConfigs.setBaseUrl(intent.getStringExtra(OFFLINE_URL));

        if (intent.getStringExtra(SHIELD) != null) {
            // Splitting with limit 2 keeps everything after the first space together, so "A B C"
            // gives "A" and "B C"; the extra needs at least one space.
            String[] shield = intent.getStringExtra(SHIELD).split(" ", 2);
            // The shield flow shows the generated SVG text and finishes without fetching a route.
            show(new ShieldManager(sprites()).getSpriteDrawingConfig(shield[0], shield[1]).generateSvgString());
            finish();
            return;
        }
        List<Point> via = new ArrayList<>();
        String viaExtra = intent.getStringExtra(VIA);
        // A missing via extra gives no stops; each via point is parsed as "lat,lng" by point().
        for (String point : viaExtra == null ? new String[0] : viaExtra.split(";")) {
            via.add(point(point));
        }
        // Entries that need no route are opened without the from/to extras.
        RouteRequestParams params = intent.getStringExtra(FROM) == null || intent.getStringExtra(TO) == null ? null
                : RouteRequestParams.builder()
                .origin(point(intent.getStringExtra(FROM)))
                .destination(point(intent.getStringExtra(TO)))
                .waypoints(via.isEmpty() ? null : via)
                .language("en").unit("metric")
                .build();
        // An absent OPEN extra falls back to "session".
        String open = intent.getStringExtra(OPEN) == null ? "session" : intent.getStringExtra(OPEN);
        switch (open) {
            case "session":
                // The session runs inside this activity through GarvevelNav, so no screen opens
                // and onReturn stays unset.
                fetchRoute(params, route -> startSession(params, route, intent.getBooleanExtra(SIMULATE, false)));
                break;
            case "offline":
                initializeOffline(() -> {
                    // The route mode is forced offline-only only after initialization and the
                    // health check succeed, and before the route is fetched.
                    NBNavigation.setRuntimeConfig(RouteMode.OFFLINE_ONLY, OfflineDownloadNetworkPolicy.ANY);
                    show("route mode: " + NBNavigation.getRouteMode());
                    // Stops are the origin, then the via points in order, then the destination;
                    // via [B] between A and C gives [A, B, C].
                    List<Point> stops = new ArrayList<>(via);
                    stops.add(0, params.origin());
                    stops.add(params.destination());
                    fetchRoute(params, route -> OfflineExtrasKt.offlineExtras(this, route, stops, this::show, this::fail, this::finish));
                });
                break;
            case "regions":
                fetchRoute(params, this::regions);
                break;
            case "navigation":
                // Opens the SDK navigation screen; coming back from it finishes this activity.
                fetchRoute(params, route -> openScreen(() -> NavigationLauncher.startNavigation(this,
                        launcherConfig(route, intent.getBooleanExtra(SIMULATE, false))), this::finish));
                break;
            case "preview":
                // The route travels to the preview screen as an intent extra.
                fetchRoute(params, route -> openScreen(() -> startActivity(new Intent(this, GarveVelPreviewActivity.class)
                        .putExtra(GarveVelPreviewActivity.KEY_OF_ROUTE, route)), this::finish));
                break;
            case "debug-navigation":
            case "debug-records":
                // Debug mode: the launcher opens the debug navigation screen, which records the drive.
                NavDataManager.init(getApplication());
                DebugTools.setDebugLocationConfig(this, true, 1000, 1000, 0, false);
                // For debug-records, back from the drive, the recordings list.
                Runnable back = open.equals("debug-records")
                        ? () -> openScreen(() -> DebugTools.startNavigationRecordPage(this), this::finish) : this::finish;
                // back is chosen before the fetch. For debug-records it opens the recordings list
                // through openScreen, which sets onReturn again to finish, so two returns end the
                // activity.
                fetchRoute(params, route -> openScreen(() -> NavigationLauncher.startNavigation(this,
                        launcherConfig(route, intent.getBooleanExtra(SIMULATE, false))), back));
                break;
            case "debug-settings":
                // The older debug settings screen; its recordings list is read through the debug data manager.
                NavDataManager.init(getApplication());
                openScreen(() -> DebugTools.startDebug(this), this::finish);
                break;
            case "csv-replay":
                // CSV logging (the host app's calls, as NbLogger's notes give them): the navigation
                // screen logs the raw fixes of the drive; back from it, the session is replayed.
                NbLogger.initialize(getApplication());
                NbLogger.getInstance().enableLogging();
                NbLogger.getInstance().startCSVSession();
                // The session ID is read right after startCSVSession, so the logged route, the
                // stop and the replay all name the same session.
                String session = NbLogger.getInstance().getCurrentCSVSessionID();
                fetchRoute(params, route -> openScreen(() -> {
                    // Decoding uses the route's own precision; the first and last geometry points
                    // become the logged start and end as "lat,lng".
                    List<Point> line = PolylineUtils.decode(route.geometry(), route.precision());
                    Point start = line.get(0);
                    Point end = line.get(line.size() - 1);
                    NbLogger.getInstance().logRouteToCSV(System.currentTimeMillis(), session, route.distance(),
                            route.duration(), route.legs().size(), 0, 0, "", start.latitude() + "," + start.longitude(),
                            end.latitude() + "," + end.longitude(), "car", "fastest", "", "", "", "");
                    NavigationLauncher.startNavigation(this, launcherConfig(route, intent.getBooleanExtra(SIMULATE, false)));
                }, () -> {
                    // The CSV session stops before its replay opens, so the recording is finished
                    // first; returning from the replay finishes this activity.
                    NbLogger.getInstance().stopCSVSession();
                    show("replaying CSV session " + session);
                    openScreen(() -> CSVReplayLauncher.replaySession(this, session), this::finish);
                }));
                break;
            case "developer-options":
                // The developer screens need no route and open without a fetch.
                openScreen(() -> DeveloperLauncher.launchDeveloperOptionsActivity(this), this::finish);
                break;
            case "navigation-style":
                openScreen(() -> DeveloperLauncher.launchNavigationStyleActivity(this), this::finish);
                break;
            case "route-line-style":
                openScreen(() -> DeveloperLauncher.launchRouteLineStyleActivity(this), this::finish);
                break;
            case "compose":
                // The Compose screen reports back only through the listeners that composeConfig
                // sets.
                fetchRoute(params, route -> ComposeScreenKt.showNavigation(this, composeConfig(route, intent.getBooleanExtra(SIMULATE, false))));
                break;
            default:
                // fail only logs and shows the line; the activity stays open.
                fail("unknown entry: " + open);
        }
    }

    /** Opens an SDK screen; back runs when the user comes back from it. */
    private void openScreen(Runnable open, Runnable back) {
        // onReturn is set before the screen starts, so it is in place before this activity can
        // stop.
        onReturn = back;
        open.run();
    }

    @Override
    protected void onRestart() {
        // onReturn is cleared before it runs, so a follow-up that opens another screen can set a
        // new one, and a later restart does not repeat the old one.
        super.onRestart();
        // The user came back from the screen the app opened.
        if (onReturn != null) {
            Runnable next = onReturn;
            onReturn = null;
            next.run();
        }
    }

    private NavLauncherConfig launcherConfig(DirectionsRoute route, boolean simulate) {
        // Passes every fetched route along with the chosen one and turns on the speedometer;
        // simulate selects route simulation.
        return NavLauncherConfig.builder(route).routes(routes).shouldSimulateRoute(simulate).showSpeedometer(true).build();
    }

    /** The compose screen: what it reports reaches the app through the listeners of its config. */
    private NavViewConfig composeConfig(DirectionsRoute route, boolean simulate) {
        // Progress goes through the same onProgress as the session, but the milestone listener
        // here never sets arrivalBannerSeen. The arrival check in onProgress therefore stops
        // before it reaches navigation, which stays null in this flow. Arrival is reported through
        // onArrival and onNavigationFinished instead.
        return NavViewConfig.builder().route(route).routes(routes).shouldSimulateRoute(simulate)
                .navConfig(NavEngineConfig.builder().build())
                .progressChangeListener((location, progress) -> onProgress(progress))
                .milestoneEventListener((progress, instruction, milestone) ->
                        show((milestone instanceof BannerInstructionMilestone ? "banner: " : "voice: ") + instruction))
                .routeListener(new RouteListener() {
                    @Override
                    public boolean allowRerouteFrom(Location location) {
                        // Rerouting is allowed from any location.
                        return true;
                    }

                    @Override
                    public void onOffRoute(Point point) {
                        show("off route at " + point.latitude() + "," + point.longitude());
                    }

                    @Override
                    public void onRerouteAlong(DirectionsRoute route) {
                        show("new route: " + summary(route));
                    }

                    @Override
                    public void onFailedReroute(String message) {
                        show("reroute failed: " + message);
                    }

                    @Override
                    public void onArrival(NavProgress progress, int legIndex) {
                        // legIndex is counted from 0 and shown from 1, so leg 0 prints "leg 1".
                        show("arrived at the end of leg " + (legIndex + 1));
                    }

                    @Override
                    public void onUserInTunnel(boolean inTunnel) {
                    }

                    @Override
                    public boolean shouldShowArriveDialog(NavProgress progress, int legIndex) {
                        // Asks for the arrival dialog on every leg and supplies no custom one.
                        return true;
                    }

                    @Override
                    public BottomSheetDialog customArriveDialog(NavProgress progress, int legIndex) {
                        return null;
                    }
                })
                .navigationListener(new NavigationListener() {
                    @Override
                    public void onCancelNavigation() {
                        // Cancelling finishes without a message; onNavigationFinished shows one
                        // first.
                        finish();
                    }

                    @Override
                    public void onNavigationFinished() {
                        show("navigation finished");
                        finish();
                    }

                    @Override
                    public void onNavigationRunning() {
                        show("navigation running");
                    }
                })
                .build();
    }

    /** The shield sprites the app has: SIZE1 and TEXT are filled in by the SDK. */
    private static Map<Pair<String, String>, SpriteBuilder> sprites() {
        // Keyed by country code and road type; a lookup for any other pair finds no builder.
        Map<Pair<String, String>, SpriteBuilder> sprites = new HashMap<>();
        sprites.put(new Pair<>(ShieldConstants.COUNTRY_CODE_US, ShieldConstants.USInterstateRoad), () ->
                "<svg width=\"200\" height=\"200\" viewBox=\"0 0 200 200\" xmlns=\"http://www.w3.org/2000/svg\">\n"
                        + "<path d=\"M10 40 Q100 0 190 40 Q190 150 100 195 Q10 150 10 40Z\" fill=\"#003F87\" stroke=\"white\" stroke-width=\"6\"/>\n"
                        + "<path d=\"M10 40 Q100 0 190 40 L190 65 L10 65Z\" fill=\"#AF1E2D\"/>\n"
                        + "<text x=\"100\" y=\"150\" text-anchor=\"middle\" font-size=\"SIZE1\" fill=\"white\">TEXT</text>\n"
                        + "</svg>\n");
        return sprites;
    }

    private void initializeOffline(Runnable next) {
        // Chains two tasks: next runs only after initialization and then the health check both
        // succeed. Either failure goes to fail under its step name.
        NBNavigation.initializeOffline(then("offline initialization", ignored ->
                NBNavigation.healthCheck(then("health check", (HealthStatus health) -> {
                    show("offline engine: " + health.getState());
                    next.run();
                }))));
    }

    /** Offline regions: sync the catalogue, find the regions along the route, list their country, download and delete one. */
    private void regions(DirectionsRoute route) {
        // Each step starts inside the previous step's success callback, so the order sync,
        // along-route, list, download, installed, delete is strict, and any error ends the chain
        // through then().
        initializeOffline(() -> NBNavigation.syncRegions(then("region sync", (OfflineRegionCatalogSyncResult synced) -> {
            show("regions synced: " + synced.getRouteRegionList().getListTotal());
            NBNavigation.getCountiesAlongRoute(route, then("regions along the route", (OfflineRegionListResult along) -> {
                // An empty result ends the flow with an error and leaves the activity open.
                if (along.getRegionRows().isEmpty()) {
                    fail("no region along the route");
                    return;
                }
                // Only the first region along the route is listed, downloaded and deleted.
                OfflineRegionListRow region = along.getRegionRows().get(0);
                long regionId = region.getRegionId();
                show("regions along the route: " + along.getRegionRows().size() + ", first " + regionId + " " + region.getDisplayName());
                NBNavigation.fetchRegionLists(region.getCountry(), then("region list", (OfflineRegionListResult list) -> {
                    show("regions listed in " + region.getCountry() + ": " + list.getRegionRows().size());
                    NBNavigation.downloadRegion(regionId, then("download", (OfflineRegionDownloadData downloaded) -> {
                        show("region " + regionId + " downloaded: " + downloaded.getRouteRegion().getDownloadStatus() + ", "
                                + downloaded.getRouteRegion().getTilesDone() + "/" + downloaded.getRouteRegion().getTilesTotal() + " tiles");
                        NBNavigation.getInstalledRoutesRegionBoundary(then("installed regions", installed -> {
                            show("installed regions: " + installed.size());
                            NBNavigation.deleteRegionAllData(regionId, then("delete", (OfflineRegionDeleteData deleted) -> {
                                show("region " + regionId + " deleted: " + deleted.getRouteRegion().getTilesGcDeleted() + " tiles removed");
                                // The activity finishes only after the delete succeeds.
                                finish();
                            }));
                        }));
                    }));
                }));
            }));
        })));
    }

    /**
     * All routes are stored and the flow continues with the first. A null or empty list counts as
     * failure, and next is not called.
     */
    private void fetchRoute(RouteRequestParams params, Consumer<DirectionsRoute> next) {
        show("fetching route");
        NBNavigation.fetchRoute(params, new GarvevelRoutingCallback() {
            @Override
            public void onRoutingReady(List<DirectionsRoute> routes) {
                if (routes == null || routes.isEmpty()) {
                    fail("no route");
                    return;
                }
                ExampleActivity.this.routes = routes;
                // With three routes the line ends " (+2 alternatives)".
                show("route: " + summary(routes.get(0)) + (routes.size() > 1 ? " (+" + (routes.size() - 1) + " alternatives)" : ""));
                next.accept(routes.get(0));
            }

            @Override
            public void onRoutingError(Throwable throwable) {
                fail("route failed: " + throwable);
            }
        });
    }

    /** A navigation session on the route, on the device's location or on the SDK's route replay. */
    private void startSession(RouteRequestParams params, DirectionsRoute route, boolean simulate) {
        // The device's engine is created even when simulating and is then replaced by a replay
        // engine assigned this route.
        LocationEngine engine = LocationEngineProvider.getBestLocationEngine(this);
        if (simulate) {
            ReplayRouteLocationEngine replay = new ReplayRouteLocationEngine(this);
            replay.assign(route);
            engine = replay;
        }
        // Built from the original request. It receives each progress location and each reroute
        // request, and its callback restarts navigation on the new route.
        SimpleRouteFetcher rerouteFetcher = new SimpleRouteFetcher(params);
        navigation = new GarvevelNav(this, ACCESS_KEY, NavEngineConfig.builder().build(), engine, rerouteFetcher);
        navigation.addProgressChangeListener((location, progress) -> {
            // Runs before onProgress, which may finish the activity, so the fetcher has the latest
            // fix for a later reroute.
            rerouteFetcher.updateRawLocation(location);
            boolean reckoned = DeadReckoningUtils.isDeadReckoningReplayLocation(location);
            if (reckoned != deadReckoning) {
                deadReckoning = reckoned;
                show(reckoned ? "GPS lost: progress is dead-reckoned" : "GPS back: progress follows the fixes");
            }
            onProgress(progress);
        });
        navigation.addMilestoneEventListener((progress, instruction, milestone) -> {
            show((milestone instanceof BannerInstructionMilestone ? "banner: " : "voice: ") + instruction);
            // With |=, once an arrival event is seen, later non-arrival milestones do not clear
            // the flag.
            arrivalBannerSeen |= routeUtils.isArrivalEvent(progress, milestone);
        });
        navigation.addOffRouteListener(new OffRouteListener() {
            @Override
            public void userOffRoute(boolean isUserOffRoute, Location location, String reason) {
                // Repeated reports with an unchanged state are dropped, so only switches are
                // shown.
                if (isUserOffRoute != offRoute) {
                    offRoute = isUserOffRoute;
                    show((isUserOffRoute ? "off route at " : "back on route at ") + latLng(location) + " (" + reason + ")");
                }
            }

            @Override
            public void onRerouteRequested(Location location, String reason) {
                show("reroute requested from " + latLng(location) + " (" + reason + ")");
                // The event carries lastProgress, which is null if no progress has come yet; the
                // location is set on it separately.
                OffRouteEvent event = new OffRouteEvent(
                        Point.fromLngLat(location.getLongitude(), location.getLatitude()), lastProgress, null);
                event.setLocation(location);
                rerouteFetcher.onOffRoute(event);
            }

            @Override
            public void userOffRouteByRemoveLeg(int index) {
            }

            @Override
            public boolean allowRerouteFrom(Location location) {
                return true;
            }
        });
        rerouteFetcher.addReroutingCallback(new GarvevelReroutingCallback() {
            @Override
            public void onRerouteReady(List<DirectionsRoute> routes) {
                // Only the first new route is used. The resets let the new route arrive again from
                // leg 0, since arrivedLeg -1 is below any index.
                show("new route: " + summary(routes.get(0)));
                offRoute = false;
                arrivalBannerSeen = false;
                arrivedLeg = -1;
                navigation.startNavigation(routes.get(0));
            }

            @Override
            public void onReroutingError(Throwable throwable) {
                show("reroute failed: " + throwable);
            }
        });
        show("starting navigation" + (simulate ? " (simulated)" : ""));
        navigation.startNavigation(route);
    }

    /**
     * Shared by the session and Compose flows; it always records the progress and prints a line,
     * while arrival is handled only in the session.
     */
    private void onProgress(NavProgress progress) {
        lastProgress = progress;
        StepProgress step = progress.currentLegProgress.currentStepProgress;
        // With a null step, no banner is looked up and the step distance prints as 0.
        BannerText banner = step == null ? null : routeUtils.findCurrentBannerText(step.currentStep, step.distanceRemaining, true);
        // Prints, for example, progress leg 0 step 2: "Turn left" in 120 m, 3400 m / 300 s left
        // (45%) when fractionTraveled is 0.45.
        show(String.format(Locale.US, "progress leg %d step %d: \"%s\" in %.0f m, %.0f m / %.0f s left (%.0f%%)",
                progress.currentLegIndex, progress.currentStepIndex, banner == null ? "" : banner.text(),
                step == null ? 0 : step.distanceRemaining, progress.distanceRemaining, progress.durationRemaining,
                progress.fractionTraveled * 100));
        // As the SDK's own screen does: after the arrival banner, the leg ends within the arrival distance.
        if (arrivalBannerSeen && arrivedLeg < progress.currentLegIndex
                && progress.currentLegProgress.distanceRemaining < navigation.navEngineConfig().metersRemainingTillArrival()) {
            // Arrival needs a seen arrival banner, a leg not yet reported and the leg's remaining
            // distance under the configured arrival distance; with a 30 m setting and 12 m left on
            // leg 1, leg 1 is reported.
            arrivalBannerSeen = false;
            arrivedLeg = progress.currentLegIndex;
            // A waypoint leg returns here and the session continues on the next leg; waypoints are
            // shown counting from 1.
            if (!routeUtils.isLastLeg(progress)) {
                show("arrived at waypoint " + (progress.currentLegIndex + 1));
                return;
            }
            show("arrived at the destination");
            // Stopped, destroyed and nulled before finish(), so onDestroy skips it.
            navigation.stopNavigation();
            navigation.onDestroy();
            navigation = null;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Covers any other way the activity ends while a session still runs.
        if (navigation != null) {
            navigation.stopNavigation();
            navigation.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Adapts a Consumer to the SDK callback; errors go to fail prefixed by what, for example
     * "download failed: ...".
     */
    private <T> NBNavigationTaskCallback<T> then(String what, Consumer<T> next) {
        return new NBNavigationTaskCallback<T>() {
            @Override
            public void onSuccess(T result) {
                next.accept(result);
            }

            @Override
            public void onError(Throwable error) {
                fail(what + " failed: " + error);
            }
        };
    }

    /**
     * Counts steps across all legs, so two legs of 5 and 3 steps give "2 legs, 8 steps, ...".
     */
    private static String summary(DirectionsRoute route) {
        int steps = 0;
        for (int i = 0; i < route.legs().size(); i++) {
            steps += route.legs().get(i).steps().size();
        }
        return String.format(Locale.US, "%d legs, %d steps, %.0f m, %.0f s",
                route.legs().size(), steps, route.distance(), route.duration());
    }

    /**
     * The input is "lat,lng" but fromLngLat takes longitude first, so "40.7, -74.0" gives
     * fromLngLat(-74.0, 40.7); each number is trimmed.
     */
    private static Point point(String latLng) {
        String[] parts = latLng.split(",");
        return Point.fromLngLat(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()));
    }

    private static String latLng(Location location) {
        // Five decimals, with Locale.US so the decimal separator is always a dot.
        return String.format(Locale.US, "%.5f,%.5f", location.getLatitude(), location.getLongitude());
    }

    private void show(String line) {
        // Logs at info level and appends the line to the screen text.
        Log.i(TAG, line);
        text.append(line + "\n");
    }

    private void fail(String line) {
        // Same as show except for the error level, which Drive's log check counts as a failure.
        Log.e(TAG, line);
        text.append(line + "\n");
    }
}
