/*
 * Declares the boundary to the native offline core: nativeInit turns a JSON config into a long
 * handle, and nearly every other method takes that handle as ptr, so nativeInit must run first and
 * nativeShutdown ends the handle's use. Requests and results cross mostly as JSON strings, while
 * routing, rerouting and region prefetch report progress through listener callbacks. Region work
 * is addressed by numeric command ids, so a prefetch can later be paused, cancelled or queried by
 * id. cancelReroute and clearRerouteCancel are default wrappers, so implementers get them without
 * writing more code.
 */
package ai.garvevel.navigation.core.offline.datamanagement;

import ai.garvevel.navigation.core.offline.NativeRoutingProgressListener;
import ai.garvevel.navigation.core.offline.region.OfflineRegionCatalog;
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult;
import ai.garvevel.navigation.core.offline.region.RegionDownloadProgressListener;

/** Abstraction over the native offline core entry points. */
public interface OfflineNativeGateway {
  /**
   * Returns the handle the other instance methods take as ptr; nativeBuildConfig, the version
   * methods and nativeEarthRadiusMeters need no handle.
   */
  long nativeInit(String configJson);

  /** Clear all runtime tile cache files from the shared cache directory. */
  void nativeClearTileCache(long ptr);

  /** Remove shared tile cache files only if the cache exceeds its limit. */
  String nativeReclaimTileDiskIfBloated(long ptr);

  /** Reclaim disk space used by the shared tile cache. */
  String nativeReclaimTileDiskSpace(long ptr);

  String nativeRequest(long ptr, String requestJson, String radiusesJson, NativeRoutingProgressListener listener);

  String nativeSnapToRoute(long ptr, String requestJson, long timeoutMs);

  void nativeCancelSnapToRoute(long ptr, long timeoutMs);

  String nativeRerouteToOriginalRoute(
      long ptr, String requestJson, NativeRoutingProgressListener listener);

  void nativeRerouteCancel(long ptr);

  void nativeRerouteClearCancel(long ptr);

  /**
   * Delegates straight to nativeRerouteCancel, so an implementation that changes that method also
   * changes this one.
   */
  default void cancelReroute(long ptr) {
    nativeRerouteCancel(ptr);
  }

  /**
   * Delegates to nativeRerouteClearCancel, the counterpart of the cancel call above.
   */
  default void clearRerouteCancel(long ptr) {
    nativeRerouteClearCancel(ptr);
  }

  String nativeSyncRegionList(long ptr, String remoteJson, String packRepoRoot);

  OfflineRegionCountriesResult nativeListRegionCountries(long ptr);

  OfflineRegionCatalog nativeListRegions(long ptr, String[] countryIds);

  String nativePrefetchRegionTiles(
      long ptr,
      long cmdId,
      String regionId,
      String boundaryOverrideUrl,
      long timeoutMs,
      RegionDownloadProgressListener listener);

  String nativeDeleteRegionData(long ptr, long cmdId);

  String nativePauseRegionDownload(long ptr, long targetCmdId);

  String nativeCancelRegionDownload(long ptr, long targetCmdId);

  String nativeFetchRegionDetail(long ptr, long cmdId, String countryIso);

  String nativeQueryCounties(long ptr, String countryIso, String keyword);

  void nativeCancelCountyQuery(long ptr);

  String nativeGetRegionBoundary(long ptr, long cmdId);

  String nativeGetInstalledRegionBoundaries(long ptr);

  String nativeGetInstalledRegionBoundaryFeatureCollection(long ptr);

  void nativeShutdown(long ptr);

  String nativeHealthCheck(long ptr);

  String nativeVerifyRouteCorridor(
      long ptr,
      double lat1,
      double lon1,
      double lat2,
      double lon2,
      double toleranceMeters);

  String nativeBuildConfig(String remoteJson, String packRepoRoot);

  String nativeSdkVersion();

  String nativeEngineVersion();

  /**
   * Returns a plain double; building a GeometryMetric from it throws if the value is not finite or
   * not positive.
   */
  double nativeEarthRadiusMeters();

  String nativeNativeBuildVersion();
}
