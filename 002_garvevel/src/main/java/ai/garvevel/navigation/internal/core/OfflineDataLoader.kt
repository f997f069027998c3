/*
 * Deploys bundled Android assets into a bamboo_resources directory under a caller-supplied root,
 * and creates a tile_cache directory beside it. A build-ID sentinel file, together with size
 * checks on the deployed files, decides whether the assets are copied again. The sentinel is
 * written only after a copy pass, so the next call compares against it.
 */
package ai.garvevel.navigation.internal.core

import android.content.Context
import java.io.File
import java.io.IOException

object OfflineDataLoader {
    /**
     * Every name here is both checked and copied. An asset missing from the APK is skipped during
     * copying, but it then keeps failing the check on later calls.
     */
    val requiredAssets = listOf(
        "lang.json",
        "grammar.json",
        "way_list.json"
    )

    /**
     * Copy required offline data assets into the bamboo_resources directory under the given data root.
     * Copying is skipped when the deployed build ID matches the bundled one, every required file
     * exists and is non-empty, and lang.json is at least [MIN_VALID_LANG_JSON_SIZE] bytes.
     */
    fun ensureDataFiles(context: Context, dataRoot: String) {
        val root = File(dataRoot)
        root.mkdirs()

        // Ensure tile_cache directory exists
        File(root, "tile_cache").mkdirs()
        val bambooResourceRoot = File(root, "bamboo_resources")
        bambooResourceRoot.mkdirs()

        // Build sentinel: re-copy the data files when the bundled build ID differs from the
        // deployed one. If the build_id asset is missing or unreadable, the ID is "unknown".
        val currentBuildId = try {
            context.assets.open(BUILD_ID_ASSET).bufferedReader().use { it.readText().trim() }
        } catch (e: IOException) {
            "unknown"
        }
        val deployedBuildId = File(bambooResourceRoot, BUILD_ID_FILE)
        // A missing sentinel counts as a changed build, which forces the first deployment.
        val buildIdChanged = !deployedBuildId.isFile || deployedBuildId.readText().trim() != currentBuildId

        // A copy is needed if the build changed, or if any file is missing, empty, or (for
        // lang.json) under the size minimum.
        val needsCopy = buildIdChanged || !requiredAssets.all { name ->
            val dst = File(bambooResourceRoot, name)
            if (!dst.isFile || dst.length() <= 0L) return@all false
            if (name == "lang.json") {
                // Size guard: a lang.json below the minimum size is treated as stale.
                dst.length() >= MIN_VALID_LANG_JSON_SIZE
            } else {
                true
            }
        }
        if (needsCopy) {
            requiredAssets.forEach { name ->
                val dst = File(bambooResourceRoot, name)
                // Each file is copied independently, so one failure does not stop the others.
                try {
                    context.assets.open(name).use { input ->
                        dst.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: IOException) {
                    // Asset missing or not copyable; remove any partial file and skip it
                    dst.delete()
                }
            }
            // The new ID is written even if some copies failed. A later call with the same ID
            // still copies again whenever any file fails the checks.
            deployedBuildId.writeText(currentBuildId)
        }
    }

    /**
     * Bundled asset name, read as the current build ID.
     */
    private const val BUILD_ID_ASSET = "native_guidance_build_id.txt"
    /**
     * Deployed sentinel file, stored next to the copied data.
     */
    private const val BUILD_ID_FILE = ".native_build_id"

    /** Minimum size in bytes of a valid lang.json. */
    private const val MIN_VALID_LANG_JSON_SIZE = 100_000L
}
