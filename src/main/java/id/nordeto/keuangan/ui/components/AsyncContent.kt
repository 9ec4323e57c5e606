package id.nordeto.keuangan.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Load [Loader.value] and remember it across recompositions.
 *
 * [keys] identifies what to load (e.g. the selected period); changing it reloads. [refresh] is
 * an extra key you can bump (e.g. a sync generation) to force a reload without changing [keys].
 */
@Composable
fun <T> rememberLoader(
    vararg keys: Any?,
    refresh: Any? = null,
    load: suspend () -> Result<T>,
): Loader<T> {
    var tick by remember { mutableIntStateOf(0) }
    // A vararg array compares by identity, so copying it to a list lets equal keys match and
    // avoids resetting state and restarting the load on every recomposition.
    val identity = keys.toList()
    // Only a change of keys drops back to Loading; a reload or refresh bump keeps showing the
    // previous result until the new one arrives.
    var state by remember(identity) { mutableStateOf<Async<T>>(Async.Loading) }
    // Changing any key cancels the running load, so a stale result never overwrites newer state.
    LaunchedEffect(identity, tick, refresh) {
        state = load().fold({ Async.Ready(it) }, { Async.Failed(it.message ?: "Gagal memuat data.") })
    }
    // Remembered once so callers always get the same lambda.
    val reload: () -> Unit = remember { { tick++ } }
    return Loader(state = state, reload = reload)
}

/** Renders the loading / error / content states for a [Loader] with the standard chrome. */
@Composable
fun <T> AsyncContent(
    loader: Loader<T>,
    fill: Boolean = true,
    loadingHeight: Dp = 160.dp,
    content: @Composable (T) -> Unit,
) {
    when (val state = loader.state) {
        Async.Loading -> LoadingBox(fill = fill, height = loadingHeight)
        is Async.Failed -> ErrorBox(message = state.message, onRetry = loader.reload, fill = fill)
        is Async.Ready -> content(state.value)
    }
}

/** The loaded value, or null when still loading or failed. */
val <T> Loader<T>.value: T?
    get() = (state as? Async.Ready)?.value
