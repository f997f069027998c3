/*
 * Runs offline maintenance calls on one native handle through an OfflineNativeGateway: clearing
 * the tile cache, reclaiming tile disk space, syncing the region list and listing region
 * countries. Each guarded method follows the same path: switch to the IO dispatcher, take
 * routingMutex, check that the engine is ready, make the gateway call, then return the result,
 * parsing it from JSON where needed. Because of this, calls on the handle never overlap. The
 * companion builds config strings and reads version strings through a new NativeBridge each time,
 * so it needs no engine instance.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.navigation.core.offline.datamanagement.OfflineNativeGateway
import ai.garvevel.navigation.core.offline.region.OfflineRegionCountriesResult
import ai.garvevel.navigation.core.offline.region.OfflineRegionListSyncResult
import ai.garvevel.navigation.core.offline.region.OfflineTileDiskReclaimResult
import ai.garvevel.navigation.core.offline.region.RegionListSyncMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Tile cache clearing, tile disk reclaim and region list operations run on the
// IO dispatcher under the routing mutex; native errors become NavigationException.
class OfflineNavigationEngine private constructor(
    internal val gateway: OfflineNativeGateway,
    internal var nativeHandle: Long,
    private val scope: CoroutineScope,
) : OfflineNavigationSdk {

    /**
     * One lock shared by every guarded operation. A kotlinx Mutex is not reentrant, so a guarded
     * method that called another guarded method while holding it would suspend forever.
     */
    private val routingMutex: Mutex = Mutex()

    companion object {
        // The augment step receives the native config string, so the native build must run first.
        fun buildConfig(tileExtractPath: String, tileDirPath: String): String {
            val config = NativeBridge().nativeBuildConfig(tileExtractPath, tileDirPath)
            return OfflineValhallaConfigAugment.augment(config)
        }

        fun getSdkVersion(): String = NativeBridge().nativeSdkVersion()

        fun getEngineVersion(): String = NativeBridge().nativeEngineVersion()

        fun getNativeBuildVersion(): String = NativeBridge().nativeNativeBuildVersion()
    }

    override suspend fun clearTileCache() {
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    gateway.nativeClearTileCache(nativeHandle)
                } catch (e: NativeException) {
                    // Keeps both the native error code and its JSON detail so callers get a typed
                    // NavigationException.
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
    }

    /**
     * Unlike the other operations, this skips both routingMutex and requireEngineReady, so it can
     * run while a guarded call holds the lock.
     */
    override suspend fun handleMemoryPressure(level: MemoryPressureLevel) {
        withContext(Dispatchers.IO) {
            gateway.nativeHandleMemoryPressureLevel(nativeHandle, level.rawValue)
        }
    }

    override suspend fun reclaimTileDiskIfBloated(): OfflineTileDiskReclaimResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    // Parsing sits inside the try block, but only NativeException is converted.
                    // Other failures from fromJson pass through unchanged.
                    OfflineTileDiskReclaimResult.fromJson(
                        gateway.nativeReclaimTileDiskIfBloated(nativeHandle),
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    /**
     * Matches reclaimTileDiskIfBloated step for step and differs only in which gateway method it
     * calls.
     */
    override suspend fun reclaimTileDiskSpace(): OfflineTileDiskReclaimResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    OfflineTileDiskReclaimResult.fromJson(
                        gateway.nativeReclaimTileDiskSpace(nativeHandle),
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    override suspend fun syncRegionList(syncMode: RegionListSyncMode): OfflineRegionListSyncResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    // Arguments go in a fixed order: handle, regions API base, then the raw sync
                    // mode. The API base is resolved after the readiness check, while the lock is
                    // held.
                    OfflineRegionListSyncResult.fromJson(
                        gateway.nativeSyncRegionList(
                            nativeHandle,
                            requireRegionsApiBase(),
                            syncMode.raw,
                        ),
                    )
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }

    override suspend fun listRegionCountries(): OfflineRegionCountriesResult =
        withContext(Dispatchers.IO) {
            routingMutex.withLock {
                requireEngineReady()
                try {
                    // The gateway already returns the typed result here, so no JSON parsing step
                    // is needed.
                    gateway.nativeListRegionCountries(nativeHandle)
                } catch (e: NativeException) {
                    throw NavigationException.fromErrorCode(e.errorCode, e.errorJson)
                }
            }
        }
}
