// Stand-in for the Android composition locals of compose-ui (androidx.compose.ui.platform). The
// real ones live in the compose-ui AAR, which needs the Android compose renderer; these are
// staticCompositionLocalOf from the real runtime, provided by the stand-in ComposeView.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.LifecycleOwner

val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { noLocalProvidedFor("LocalContext") }

val LocalLifecycleOwner: ProvidableCompositionLocal<LifecycleOwner> =
    staticCompositionLocalOf { noLocalProvidedFor("LocalLifecycleOwner") }

/** True while composing for a tool preview; false in an app. */
val LocalInspectionMode: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val LocalDensity: ProvidableCompositionLocal<Density> =
    staticCompositionLocalOf { noLocalProvidedFor("LocalDensity") }

val LocalLayoutDirection: ProvidableCompositionLocal<LayoutDirection> =
    staticCompositionLocalOf { noLocalProvidedFor("LocalLayoutDirection") }

private fun noLocalProvidedFor(name: String): Nothing {
    error("CompositionLocal $name not present")
}
