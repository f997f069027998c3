/*
 * Drives offline region management through NBNavigation. Each test starts from an initialized
 * engine and a synced region catalog, and ends by removing the progress listeners it added and
 * shutting the engine down. Downloads report per-region overall percents to listeners that observe
 * registers. Afterwards the tests read the region lists, the installed route boundaries and the
 * installed map regions to see what each operation left behind. Download, pause, cancel and delete
 * each work on a different region id.
 */
package ai.garvevel.navigation.core.offline;

import static ai.garvevel.navigation.core.offline.OfflineTestEnvironment.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.garvevel.maps.regionaloffline.release.client.OfflineInstalledRegion;
import ai.garvevel.navigation.core.offline.OfflineTestEnvironment.Result;
import ai.garvevel.navigation.core.offline.region.OfflineRegionBoundary;
import ai.garvevel.navigation.core.offline.region.RegionDeleteGate;
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode;
import ai.garvevel.navigation.core.offline.region.RegionDownloadStatus;
import ai.garvevel.navigation.ui.NBNavigation;
import ai.garvevel.stubs.server.OfflineRegionServer;
import android.net.NetworkCapabilities;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.TimeoutKt;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Offline regions through NBNavigation against the region server and the map SDK stand-ins: catalog
 * sync and lists, download with progress, pause / resume, cancel, delete, county queries and the
 * download network policy. Each download test takes its own region, as the map SDK keeps its
 * installed regions for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRegionTest {
    /**
     * The server assigns these ids to the regions covering each point: the northern pair at
     * latitude 48.1 and the southern pair at 47.95, the western pair at longitude 11.3 and the
     * eastern pair at 11.6.
     */
    private static final long NORTH_WEST = OfflineRegionServer.regionIdAt(48.1, 11.3);
    private static final long NORTH_EAST = OfflineRegionServer.regionIdAt(48.1, 11.6);
    private static final long SOUTH_WEST = OfflineRegionServer.regionIdAt(47.95, 11.3);
    private static final long SOUTH_EAST = OfflineRegionServer.regionIdAt(47.95, 11.6);

    /**
     * Every listener that observe registers is kept here so tearDown can remove each one before
     * shutdown, and none is left to see a later test's downloads.
     */
    private final List<OfflineProgressListener> listeners = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The catalog is synced before every test so the lists and downloads have regions to work
        // on.
        OfflineTestEnvironment.initializeOffline();
        Result<OfflineRegionCatalogSyncResult> sync = new Result<>();
        NBNavigation.syncRegions(sync);
        sync.value();
    }

    @After
    public void tearDown() throws Exception {
        for (OfflineProgressListener listener : listeners) {
            NBNavigation.removeOfflineProgressListener(listener);
        }
        OfflineTestEnvironment.shutdownOffline();
    }

    @Test
    public void syncThenListShowsRouteAndMapRows() throws Exception {
        Result<OfflineRegionCatalogSyncResult> sync = new Result<>();
        // A forced sync must report four regions in both the route list and the map list.
        NBNavigation.syncRegions(RegionListSyncMode.FORCE, sync);
        assertEquals(4, sync.value().getRouteRegionList().getListTotal());
        assertEquals(4, sync.value().getMapRegionList().getListTotal());

        Set<Long> ids = new HashSet<>();
        // Every listed row must have both route and map data, and the ids must be exactly the four
        // constants; a duplicated row would collapse in the set.
        for (OfflineRegionListRow row : lists()) {
            assertTrue(row + " lacks route or map data", row.getHasRoute() && row.getHasMap());
            ids.add(row.getRegionId());
        }
        assertEquals(Set.of(NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST), ids);
    }

    @Test
    public void downloadReportsRisingProgressThenShowsInstalledWithBoundary() throws Exception {
        // The listener is registered before the download starts, so the first percents are seen.
        List<Integer> percents = observe(NORTH_EAST);
        Result<OfflineRegionDownloadData> download = new Result<>();
        NBNavigation.downloadRegion(NORTH_EAST, download);
        assertEquals(RegionDownloadStatus.COMPLETE, download.value().getRouteRegion().getDownloadStatus());

        // The download must give more than two reports, end at 100, and never fall between
        // consecutive reports.
        assertTrue("progress " + percents, percents.size() > 2 && percents.get(percents.size() - 1) == 100);
        for (int i = 1; i < percents.size(); i++) {
            assertTrue("progress fell: " + percents, percents.get(i) >= percents.get(i - 1));
        }
        assertEquals(RegionDownloadStatus.COMPLETE, row(NORTH_EAST).getRouteRegion().getDownloadStatus());
        assertTrue(installedBoundaryIds().contains(NORTH_EAST));
        // The map side lists regions by int id, hence the cast of the long id.
        assertTrue(installedMapIds().contains((int) NORTH_EAST));
    }

    @Test
    public void pauseThenResumeCompletes() throws Exception {
        List<Integer> percents = observe(NORTH_WEST);
        Result<OfflineRegionDownloadData> download = new Result<>();
        NBNavigation.downloadRegion(NORTH_WEST, download);
        // The test waits for a report above 0% before pausing, so the pause hits a download
        // already under way.
        idleUntil(() -> !percents.isEmpty() && percents.get(percents.size() - 1) > 0);
        Result<OfflineRegionPauseData> pause = new Result<>();
        NBNavigation.pauseRegion(NORTH_WEST, pause);
        // The pause itself reports error code 0, and the original download's callback then
        // completes with status PAUSED instead of COMPLETE.
        assertEquals(0, pause.value().getRouteRegion().getErrorCode());
        assertEquals(RegionDownloadStatus.PAUSED, download.value().getRouteRegion().getDownloadStatus());

        Result<OfflineRegionResumeData> resume = new Result<>();
        // The resume result must be COMPLETE with a positive skipped count, the tiles fetched
        // before the pause. The same listener keeps collecting across pause and resume, so its
        // last percent is 100.
        NBNavigation.resumeRegion(NORTH_WEST, resume);
        OfflineRegionResumeData resumed = resume.value();
        assertEquals(RegionDownloadStatus.COMPLETE, resumed.getRouteRegion().getDownloadStatus());
        assertTrue("resume re-downloaded tiles it had", resumed.getRouteRegion().getDownloadSkippedCount() > 0);
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        assertEquals(RegionDownloadStatus.COMPLETE, row(NORTH_WEST).getRouteRegion().getDownloadStatus());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNothingInstalled() throws Exception {
        List<Integer> percents = observe(SOUTH_WEST);
        Result<OfflineRegionDownloadData> download = new Result<>();
        NBNavigation.downloadRegion(SOUTH_WEST, download);
        idleUntil(() -> !percents.isEmpty() && percents.get(percents.size() - 1) > 0);
        Result<OfflineRegionCancelData> cancel = new Result<>();
        // Cancel reports error code 0, the download's own result is marked interrupted, and the
        // region is neither listed as downloaded nor installed as a route boundary.
        NBNavigation.cancelRegionDownload(SOUTH_WEST, cancel);
        assertEquals(0, cancel.value().getRouteRegion().getErrorCode());

        assertTrue(download.value().getRouteRegion().getInterrupted());
        assertFalse(row(SOUTH_WEST).getRouteRegion().isDownloaded());
        assertFalse(installedBoundaryIds().contains(SOUTH_WEST));
    }

    @Test
    public void deleteRemovesAnInstalledRegion() throws Exception {
        Result<OfflineRegionDownloadData> download = new Result<>();
        // The region is downloaded in full first so the delete has data to remove, and the delete
        // must report a positive getTilesGcDeleted count.
        NBNavigation.downloadRegion(SOUTH_EAST, download);
        download.value();
        Result<OfflineRegionDeleteData> delete = new Result<>();
        NBNavigation.deleteRegionAllData(SOUTH_EAST, delete);
        assertTrue(delete.value().getRouteRegion().getTilesGcDeleted() > 0);

        // Afterwards the region is gone from the route boundaries and the map regions, and its row
        // is no longer downloaded.
        assertFalse(installedBoundaryIds().contains(SOUTH_EAST));
        assertFalse(installedMapIds().contains((int) SOUTH_EAST));
        assertFalse(row(SOUTH_EAST).getRouteRegion().isDownloaded());
    }

    @Test
    public void deleteCancelledWhileWaitingDoesNotBlockLaterDeletes() throws Exception {
        // A fresh gate, so only these three deletes contend for SOUTH_EAST.
        RegionDeleteGate gate = new RegionDeleteGate();
        // UNDISPATCHED on the Unconfined dispatcher runs each launch on this thread at once until
        // it first suspends. The first delete stops inside the gate at release.await, and the
        // second stops while waiting for the gate.
        CompletableDeferred<Unit> release = CompletableDeferredKt.CompletableDeferred(null);
        // The first delete holds the region; the second waits for it and is cancelled meanwhile.
        Job first = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.UNDISPATCHED,
                (scope, c) -> gate.<Unit>withDeleteSerial(SOUTH_EAST, k -> release.await(k), c));
        Job second = BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.UNDISPATCHED,
                (scope, c) -> gate.<Unit>withDeleteSerial(SOUTH_EAST, k -> Unit.INSTANCE, c));
        // The second delete is cancelled while still waiting. Completing release then lets the
        // first finish on this thread, so both states can be asserted straight after.
        second.cancel(null);
        release.complete(Unit.INSTANCE);
        assertTrue(first.isCompleted() && second.isCancelled());

        // A third delete for the same region must get through. withTimeoutOrNull returns null
        // after 5 s, so a gate that never opens fails the assertion as null instead of hanging the
        // test.
        Object third = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> TimeoutKt.withTimeoutOrNull(5_000L,
                        (inner, k) -> gate.<String>withDeleteSerial(SOUTH_EAST, b -> "deleted", k), c));
        assertEquals("deleted", third);
    }

    @Test
    public void countyQueryInRadiusReturnsTheRegionsItTouches() throws Exception {
        // 3 km around a point on the line between the two northern regions.
        Result<OfflineRegionListResult> counties = new Result<>();
        // The radius is in meters around latitude 48.1, longitude 11.5, and the result must be
        // exactly the two northern regions, with neither southern one.
        NBNavigation.getCountiesInRadius(48.1, 11.5, 3000, counties);
        Set<Long> ids = new HashSet<>();
        for (OfflineRegionListRow row : counties.value().getRegionRows()) {
            ids.add(row.getRegionId());
        }
        assertEquals(Set.of(NORTH_WEST, NORTH_EAST), ids);
    }

    @Test
    public void wifiOnlyDownloadOnMeteredCellularIsRefused() throws Exception {
        // Cellular transport with the second flag false, plus a WIFI_ONLY policy; the download
        // must fail with NETWORK_UNAVAILABLE.
        OfflineTestEnvironment.useNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, false);
        NBNavigation.setOfflineDownloadNetworkPolicy(OfflineDownloadNetworkPolicy.WIFI_ONLY);
        // Comparing the server's request count before and after shows the refusal happens before
        // any request reaches the server.
        int requestsBefore = OfflineTestEnvironment.server().requests().size();
        Result<OfflineRegionDownloadData> download = new Result<>();
        NBNavigation.downloadRegion(NORTH_EAST, download);
        assertEquals(NBNavigationErrorCode.NETWORK_UNAVAILABLE, download.error().getError().getCode());
        assertEquals(requestsBefore, OfflineTestEnvironment.server().requests().size());
    }

    /** The overall percents the progress observer reports for the region, in order. */
    private List<Integer> observe(long regionId) {
        // A copy-on-write list lets the test read and iterate it while the listener keeps
        // appending.
        List<Integer> percents = new java.util.concurrent.CopyOnWriteArrayList<>();
        OfflineProgressListener listener = progress -> {
            for (OfflineRegionProgress p : progress) {
                // Progress batches can hold entries for any region; only this region's entries are
                // kept.
                if (p.regionId == regionId) {
                    percents.add(p.getOverallPercent());
                }
            }
        };
        listeners.add(listener);
        NBNavigation.addOfflineProgressListener(listener);
        return percents;
    }

    private static List<OfflineRegionListRow> lists() throws Exception {
        Result<OfflineRegionListResult> lists = new Result<>();
        NBNavigation.fetchRegionLists(lists);
        return lists.value().getRegionRows();
    }

    /**
     * Linear search by id over freshly fetched lists; a region that is not listed fails the test
     * instead of returning null.
     */
    private static OfflineRegionListRow row(long regionId) throws Exception {
        for (OfflineRegionListRow row : lists()) {
            if (row.getRegionId() == regionId) {
                return row;
            }
        }
        throw new AssertionError("region " + regionId + " is not listed");
    }

    private static Set<Long> installedBoundaryIds() throws Exception {
        Result<List<OfflineRegionBoundary>> installed = new Result<>();
        NBNavigation.getInstalledRoutesRegionBoundary(installed);
        Set<Long> ids = new HashSet<>();
        for (OfflineRegionBoundary boundary : installed.value()) {
            // Each boundary's GeoJSON must contain Polygon, which MultiPolygon also matches, and
            // the failure message shows the GeoJSON.
            assertTrue(boundary.getGeoJson(), boundary.getGeoJson().contains("Polygon"));
            ids.add(boundary.getRegionId());
        }
        return ids;
    }

    private static Set<Integer> installedMapIds() throws Exception {
        Result<List<OfflineInstalledRegion>> installed = new Result<>();
        NBNavigation.listInstalledMapTileRegions(installed);
        Set<Integer> ids = new HashSet<>();
        for (OfflineInstalledRegion region : installed.value()) {
            ids.add(region.getRegionId());
        }
        return ids;
    }
}
