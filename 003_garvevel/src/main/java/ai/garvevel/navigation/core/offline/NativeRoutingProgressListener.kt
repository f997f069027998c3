/*
 * A callback interface through which NativeRoutingProgress values are delivered.
 */
package ai.garvevel.navigation.core.offline

fun interface NativeRoutingProgressListener {
    fun onNativeRoutingProgress(progress: NativeRoutingProgress)
}
