/*
 * Writes a reroute debug snapshot as JSON to one cache file and broadcasts its path, limited to
 * the app's own package, while the caller's isCurrent check still holds. publishIfCurrent supplies
 * Android writer, sender and logging lambdas to publishViaFileSafelyIfCurrent, which does the
 * staleness checks and error capture; the other variants send the JSON itself instead of a path.
 */
package ai.garvevel.navigation.core.offline

import android.content.Context
import android.content.Intent
import android.util.Log

import java.io.File

object RerouteDebugSnapshotPublisher {
    private const val LOG_TAG = "OfflineNavigation"
    const val ACTION = "ai.garvevel.navigation.OFFLINE_REROUTE_DEBUG_SNAPSHOT"
    const val EXTRA_SNAPSHOT_PATH = "snapshot_path"

    fun publishIfCurrent(
        context: Context?,
        isCurrent: () -> Boolean,
        snapshotFactory: () -> String
    ) {
        // Without a context there is nowhere to write or broadcast, so the snapshot is not even
        // built.
        if (context == null) {
            return
        }
        // Every publish overwrites the same latest.json, so only the newest snapshot is kept.
        publishViaFileSafelyIfCurrent(
            isCurrent = isCurrent,
            snapshotFactory = snapshotFactory,
            snapshotWriter = { json ->
                val directory = File(context.cacheDir, "offline-reroute-debug")
                directory.mkdirs()
                val file = File(directory, "latest.json")
                file.writeText(json)
                file.absolutePath
            },
            sender = { path ->
                context.sendBroadcast(
                    Intent(ACTION)
                        .setPackage(context.packageName)
                        .putExtra(EXTRA_SNAPSHOT_PATH, path)
                )
            },
            onFailure = { error ->
                Log.w(LOG_TAG, "reroute debug snapshot publish failed", error)
            }
        )
    }

    internal fun publishViaFileSafelyIfCurrent(
        isCurrent: () -> Boolean,
        snapshotFactory: () -> String,
        snapshotWriter: (String) -> String,
        sender: (String) -> Unit,
        onFailure: (Throwable) -> Unit = {}
    ) {
        // isCurrent is checked before building, after building and after writing, since each step
        // takes time and a newer reroute may replace this one; a stale snapshot is never sent,
        // though it may already have been written.
        if (!isCurrent()) {
            return
        }
        // Anything thrown by the factory, writer or sender goes to onFailure and never reaches the
        // caller.
        runCatching {
            val json = snapshotFactory()
            if (!isCurrent()) {
                // Leaves only the lambda, so the run ends as a success and onFailure is not
                // called.
                return@runCatching
            }
            val path = snapshotWriter(json)
            if (isCurrent()) {
                sender(path)
            }
        }.onFailure(onFailure)
    }

    /**
     * Same two checks with no file step: the sender gets the JSON text directly.
     */
    internal fun publishSafelyIfCurrent(
        isCurrent: () -> Boolean,
        snapshotFactory: () -> String,
        sender: (String) -> Unit,
        onFailure: (Throwable) -> Unit = {}
    ) {
        if (!isCurrent()) {
            return
        }
        runCatching {
            val json = snapshotFactory()
            if (isCurrent()) {
                sender(json)
            }
        }.onFailure(onFailure)
    }

    /** Publishes without checking whether the snapshot is still current. */
    internal fun publishSafely(
        snapshotFactory: () -> String,
        sender: (String) -> Unit,
        onFailure: (Throwable) -> Unit = {}
    ) {
        runCatching {
            sender(snapshotFactory())
        }.onFailure(onFailure)
    }
}
