package id.nordeto.keuangan.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.theme.Kp

/**
 * Form modal containers. On a phone they render as a full-screen sheet (top bar +
 * content + sticky submit bar). On a tablet the *same* content is hosted in a
 * centered, width-capped dialog so forms don't stretch edge to edge. Form bodies
 * never branch on form factor — only this host does.
 *
 * [BackHandler] only applies on the full-screen (phone) path; the tablet dialog
 * handles dismissal through its own dismiss request.
 */
@Composable
fun FormHost(
    title: String,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
    busy: Boolean,
    error: String?,
    subtitle: String? = null,
    submitLabel: String = "Simpan",
    submitEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val isTablet = LocalAppLayout.current.isTablet

    if (isTablet) {
        // Dismissal is ignored while a submit is in progress.
        val guardedDismiss = remember(onDismiss, busy) { { if (!busy) onDismiss() } }
        Dialog(
            onDismissRequest = guardedDismiss,
            properties = DialogProperties(
                dismissOnClickOutside = !busy,
                usePlatformDefaultWidth = false,
            ),
        ) {
            Surface(
                shape = MaterialTheme.shapes.extraLarge,
                color = Kp.colors.surface,
                modifier = Modifier
                    .width(560.dp)
                    .heightIn(max = 720.dp)
                    .padding(vertical = 24.dp),
            ) {
                Column {
                    // This passes the raw onDismiss, which is safe to do only because FormTopBar
                    // disables the close button while busy.
                    FormTopBar(title, subtitle, onDismiss, busy)
                    Column(
                        Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) { content() }
                    if (error != null) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 16.dp),
                        )
                    }
                    SubmitButton(
                        label = submitLabel, busy = busy, enabled = submitEnabled,
                        onClick = onSubmit,
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    )
                }
            }
        }
    } else {
        BackHandler(enabled = !busy) { onDismiss() }
        Surface(Modifier.fillMaxSize(), color = Kp.colors.canvas) {
            Column(Modifier.fillMaxSize()) {
                FormTopBar(title, subtitle, onDismiss, busy)
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) { content() }
                // Any FormHost used full-screen gets a consistent sticky submit bar.
                Surface(color = Kp.colors.surface) {
                    Column {
                        if (error != null) {
                            Text(
                                error,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }
                        SubmitButton(
                            label = submitLabel, busy = busy, enabled = submitEnabled,
                            onClick = onSubmit,
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Top bar of a form with a close action that is disabled while busy. */
@Composable
private fun FormTopBar(
    title: String,
    subtitle: String?,
    onDismiss: () -> Unit,
    busy: Boolean,
) {
    KpTopBar(
        title, subtitle,
        navigationIcon = {
            IconButton(onClick = onDismiss, enabled = !busy) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        },
    )
}

/** Height of the form bottom bar. */
val FormBottomBarHeight = 81.dp

/** Submit button that shows a progress indicator while busy. */
@Composable
internal fun SubmitButton(
    label: String,
    busy: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Disabling while busy blocks repeated submits during an in-flight request.
    KpButton(onClick, modifier, enabled = enabled && !busy) {
        if (busy) {
            CircularProgressIndicator(
                Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Kp.colors.muted,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(label, textAlign = TextAlign.Center)
    }
}

/** Reports whether a detail overlay is mounted. */
val LocalDetailOverlay = staticCompositionLocalOf<(Boolean) -> Unit> { {} }

/** Closes the currently open detail, if one is provided. */
val LocalDetailClose = staticCompositionLocalOf<(() -> Unit)?> { null }

/**
 * Detail pane swap. When [opened] is non-null, a full-screen detail Surface covers
 * the content.
 *
 * Tracks the last non-null detail key so it stays composed during exit.
 */
@Composable
fun <K> DetailHost(
    opened: K?,
    onClose: () -> Unit,
    detail: @Composable (K) -> Unit,
    content: @Composable () -> Unit,
) {
    // Keep the last non-null detail key around so content stays composed while
    // the overlay slides out.
    val lastDetail = remember { arrayOfNulls<Any>(1) }
    // The key is stored in a plain array rather than in state, so this write during composition
    // never triggers another recomposition. It only has to survive until the next pass.
    if (opened != null) lastDetail[0] = opened
    @Suppress("UNCHECKED_CAST")
    val detailKey: K? = if (opened != null) opened else lastDetail[0] as K?

    Box(Modifier.fillMaxSize()) {
        content()

        AnimatedVisibility(
            visible = opened != null,
            enter = slideInHorizontally(tween(220)) { it / 4 } + fadeIn(tween(220)),
            exit = slideOutHorizontally(tween(180)) { it / 4 } + fadeOut(tween(180)),
        ) {
            // Nothing to show until a detail has been opened once.
            val k = detailKey ?: return@AnimatedVisibility

            // Enabled only while opened is non-null, so during the exit animation a back press is
            // no longer consumed here.
            BackHandler(enabled = opened != null) { onClose() }

            val reportOverlay = LocalDetailOverlay.current
            // Keyed on Unit, this runs once each time the overlay content enters composition.
            // Because AnimatedVisibility keeps content composed until the exit animation finishes,
            // false is reported only after the slide-out completes, not when opened turns null.
            DisposableEffect(Unit) {
                reportOverlay(true)
                onDispose { reportOverlay(false) }
            }

            // Opaque background Surface so the underlying content doesn't show.
            Surface(Modifier.fillMaxSize(), color = Kp.colors.canvas) {
                // Lets nested detail content close itself. Outside any DetailHost this local stays
                // null.
                CompositionLocalProvider(LocalDetailClose provides onClose) {
                    detail(k)
                }
            }
        }
    }
}
