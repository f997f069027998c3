/*
 * Embeds a NavigationView in Compose and keeps it in step with its host. The composable remembers
 * one view, shows it through AndroidView and wires the host lifecycle and low-memory callbacks to
 * it. It also starts a child composition, built with NavigationViewApplier, that runs
 * NavigationViewComposeUpdater and the optional content against the same view.
 */
package ai.garvevel.navigation.compose

import ai.garvevel.navigation.compose.internal.NavigationPreviewPlaceHolder
import ai.garvevel.navigation.compose.internal.NavigationViewScope
import ai.garvevel.navigation.ui.NavViewConfig
import ai.garvevel.navigation.ui.NavigationView
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.awaitCancellation

@Composable
fun NBNavigationView(
    modifier: Modifier = Modifier,
    initViewConfig: (Context) -> NavViewConfig,
    content: (@Composable NavigationViewScope.() -> Unit)? = null
) {
    // In preview or inspection mode only a placeholder is drawn. No view, lifecycle wiring or
    // child composition is created.
    if (LocalInspectionMode.current) {
        NavigationPreviewPlaceHolder(modifier = modifier)
        return
    }
    val context = LocalContext.current
    // remember keeps a single NavigationView across recompositions, built with the context seen at
    // first composition.
    val view = remember {
        NavigationView(context)
    }
    AndroidView(
        factory = { view },
        modifier = modifier,
        onRelease = { it.onDestroy() }
    )
    NavViewLifecycle(view)

    val parentComposition: CompositionContext = rememberCompositionContext()
    // initViewConfig runs on every recomposition. rememberUpdatedState lets the long-lived child
    // composition read the newest config and content without restarting the LaunchedEffect.
    val currentInitOptions by rememberUpdatedState(initViewConfig(context))
    val currentContent by rememberUpdatedState(content)

    // Keyed on Unit, so the child composition is built once. It is parented to parentComposition
    // so it shares composition locals, and it is disposed when the effect is cancelled on leaving
    // composition.
    LaunchedEffect(Unit) {
        Composition(
            NavigationViewApplier(),
            parentComposition
        ).apply {
            setContent {
                NavigationViewComposeUpdater(context, view, initOptions = currentInitOptions)
                currentContent?.invoke(NavigationViewScope)
            }
        }.disposingComposition()
    }
}

@Composable
private fun NavViewLifecycle(view: NavigationView) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Starts at ON_CREATE, so the first ON_CREATE the observer sees does call onCreate.
    val previousState = remember { mutableStateOf(Lifecycle.Event.ON_CREATE) }
    // Both registrations are undone in onDispose and redone whenever context, lifecycle or view
    // changes, so an old view is not left attached.
    DisposableEffect(context, lifecycle, view) {
        val observer = lifecycleObserver(view, previousState)
        val callbacks = componentCallbacks(view)

        lifecycle.addObserver(observer)
        context.registerComponentCallbacks(callbacks)
        onDispose {
            lifecycle.removeObserver(observer)
            context.unregisterComponentCallbacks(callbacks)
        }
    }
    DisposableEffect(view) {
        onDispose {
            view.onDestroy()
        }
    }
}

// Keeps the composition alive until the coroutine is cancelled, then disposes it.
private suspend fun Composition.disposingComposition() {
    try {
        awaitCancellation()
    } finally {
        dispose()
    }
}

/**
 * addObserver replays missed events. On an already resumed lifecycle the view receives
 * onCreate(Bundle()), then onStart, then onResume, in that order.
 */
private fun lifecycleObserver(
    view: NavigationView,
    previousState: MutableState<Lifecycle.Event>
) =
    LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                // onCreate is skipped only when the event just before was ON_STOP. It always
                // receives a new empty Bundle.
                if (previousState.value != Lifecycle.Event.ON_STOP) {
                    view.onCreate(Bundle())
                }
            }

            Lifecycle.Event.ON_RESUME -> {
                view.onResume()
            }

            Lifecycle.Event.ON_PAUSE -> {
                view.onPause()
            }

            Lifecycle.Event.ON_STOP -> {
                view.onStop()
            }

            Lifecycle.Event.ON_START -> {
                view.onStart()
            }

            Lifecycle.Event.ON_DESTROY -> {
                view.onDestroy()
            }

            else -> {}
        }
        // Recorded after dispatch, so the ON_CREATE check compares against the event before the
        // current one.
        previousState.value = event
    }

private fun componentCallbacks(view: NavigationView): ComponentCallbacks {
    return object : ComponentCallbacks {
        /**
         * Configuration changes are ignored here; only low memory is forwarded to the view.
         */
        override fun onConfigurationChanged(config: Configuration) {}
        override fun onLowMemory() {
            view.onLowMemory()
        }
    }

}
