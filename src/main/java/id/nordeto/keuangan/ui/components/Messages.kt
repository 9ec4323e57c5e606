/*
 * Shows short messages at the bottom of the screen, one at a time, and picks a message kind from
 * its wording. MessageBarSpace adds an entry to the host state's extraBars map while it is
 * composed. MessageHost pads itself above the tallest of those entries and of bottomBar.
 * MessageHost runs a timer keyed on the current message id and calls state.dismiss when the timer
 * ends. MessageCard also calls dismiss after a long enough swipe or after its action runs.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.theme.Kp

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The message host state; screens with bars at the bottom register their
 * heights here so messages float above them.
 */
val LocalMessages = staticCompositionLocalOf { MessageHostState() }

/**
 * Registers an extra bottom bar of [height] that MessageHost's messages
 * float above while this is in composition.
 */
@Composable
fun MessageBarSpace(height: Dp) {
    val messages = LocalMessages.current
    // A fresh identity for each composed instance keys the map entry, so two bars of the same
    // height keep separate entries.
    val owner = remember { Any() }
    // A change of height disposes the old entry first and then adds the new one, so one owner
    // never has two entries.
    DisposableEffect(messages, height) {
        // A new map is built and assigned here rather than changed in place.
        messages.extraBars = messages.extraBars + (owner to height)
        onDispose { messages.extraBars = messages.extraBars - owner }
    }
}

/**
 * Maps message text to a message kind by wording. A [recentFailure] lookup
 * that returns true wins outright.
 */
fun guessMessageKind(
    text: String,
    fallback: MessageKind,
    recentFailure: (String) -> Boolean = { false },
): MessageKind {
    // This check sees the raw text before lowercasing and overrides every other rule.
    if (recentFailure(text)) return MessageKind.Error
    val t = text.lowercase()
    // Error phrases beat any fallback. "Gagal menyimpan" with fallback Success becomes Error.
    if (ERROR_WORDS.any(t::contains)) return MessageKind.Error
    // Any fallback other than Info is returned as given, so an Error fallback stays Error even if
    // the text holds a success phrase.
    if (fallback != MessageKind.Info) return fallback
    // Success phrases only upgrade an Info fallback. Text with none of them stays Info.
    return if (SUCCESS_WORDS.any(t::contains)) MessageKind.Success else MessageKind.Info
}

/**
 * Entries must be lowercase because they are matched against lowercased text. An entry with
 * capitals would never match.
 */
private val ERROR_WORDS = listOf(
    "gagal", "tidak dapat", "tidak bisa", "tidak punya akses", "ditolak",
    "bermasalah", "kesalahan", "belum berhasil", "tidak cukup", "tidak ditemukan",
    "belum benar", "terlalu banyak permintaan", "sudah ada", "sudah dipakai",
)

/**
 * Error phrases are checked first, so "belum berhasil" yields Error even though it contains
 * "berhasil".
 */
private val SUCCESS_WORDS = listOf(
    "tersimpan", "terkirim", "tercatat", "dihapus", "dibatalkan", "diperbarui",
    "ditambahkan", "disalin", "diganti", "berhasil", "dibuat", "aktif lagi",
    "dinonaktifkan", "ditandai", "dihapuskan", "dibuka lagi", "selesai",
    "terhubung",
)

/** Display time in ms: longer text and messages with an action stay up longer. */
private fun duration(message: KpMessage): Long = when {
    // Having an action wins over length.
    message.action != null -> 5_000L
    // A 91-character text gets 5000 ms, 60 characters get 4000 ms, and exactly 50 get 3000 ms.
    message.text.length > 90 -> 5_000L
    message.text.length > 50 -> 4_000L
    else -> 3_000L
}

/** Host overlay: one message at a time at the bottom, with an optional inline
 *  action. Dismisses itself after a while or on a horizontal swipe. The
 *  messages float above the registered bottom bars and keep clear of the
 *  navigation-bar and IME insets. */
@Composable
fun BoxScope.MessageHost(state: MessageHostState) {
    val current = state.current
    // This one-slot holder is written during composition without being state, so updating it
    // triggers no recomposition. It keeps the last non-null message.
    val last = remember { arrayOfNulls<KpMessage>(1) }
    if (current != null) last[0] = current
    // Keeps showing the last message while it animates out.
    val shown = current ?: last[0]
    // Keyed on the id so a new toast restarts the timer.
    LaunchedEffect(current?.id) {
        // When current becomes null, the key changes to null. This cancels the pending delay and
        // the restarted effect returns at once.
        val msg = current ?: return@LaunchedEffect
        delay(duration(msg))
        // Dismissal uses the captured id. A newer message changes the key and cancels this
        // coroutine before it gets here.
        state.dismiss(msg.id)
    }
    // Float above the tallest registered bar.
    val bar = maxOf(
        state.bottomBar,
        state.extraBars.values.maxOrNull() ?: 0.dp,
    )
    // Window insets are applied before the bar padding. A 64dp bar puts the card 80dp above the
    // navigation bar or keyboard. The card enters and leaves by sliding half its own height.
    AnimatedVisibility(
        visible = current != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .windowInsetsPadding(
                WindowInsets.navigationBars.union(WindowInsets.ime).only(WindowInsetsSides.Bottom)
            )
            .padding(start = 16.dp, end = 16.dp, bottom = bar + 16.dp),
        enter = slideInVertically(animationSpec = tween(220)) { it / 2 } + fadeIn(tween(220)),
        exit = slideOutVertically(animationSpec = tween(180)) { it / 2 } + fadeOut(tween(180)),
    ) {
        // shown is null only before any message has appeared. During the exit animation it holds
        // the message that is leaving.
        val msg = shown ?: return@AnimatedVisibility
        MessageCard(message = msg, onDismiss = { state.dismiss(msg.id) })
    }
}

/**
 * Draws one message with a kind icon, text and an optional action button. It can be swiped
 * sideways: it fades as it moves and calls onDismiss past a set distance, or springs back
 * otherwise.
 */
@Composable
fun MessageCard(
    message: KpMessage,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Drag deltas arrive in a non-suspending callback, so snapTo is launched in this scope.
    val scope = rememberCoroutineScope()
    // The offset is remembered per message id, so a new message starts centred even if the old one
    // was swiped.
    val offset = remember(message.id) { Animatable(0f) }

    // soft fills the icon circle and strong tints the icon.
    val (soft, strong, icon) = when (message.kind) {
        MessageKind.Success -> Triple(Kp.colors.goodSoft, Kp.colors.good, Icons.Outlined.Check)
        MessageKind.Error -> Triple(Kp.colors.badSoft, Kp.colors.bad, Icons.Outlined.ErrorOutline)
        MessageKind.Info -> Triple(Kp.colors.sunken, Kp.colors.ink, Icons.Outlined.Info)
    }
    // The label becomes the icon's content description.
    val label = when (message.kind) {
        MessageKind.Success -> "Berhasil"
        MessageKind.Error -> "Galat"
        MessageKind.Info -> "Info"
    }
    Surface(
        modifier = modifier
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .graphicsLayer {
                // The offset is read inside the layer block, so a swipe moves the card without
                // re-measuring it. Alpha falls with distance: 450 gives 0.5, and anything beyond
                // 630 is clamped to 0.3.
                translationX = offset.value
            }
            .alpha((1f - kotlin.math.abs(offset.value) / 900f).coerceIn(0.3f, 1f))
            .draggable(
                state = rememberDraggableState { delta -> scope.launch { offset.snapTo(offset.value + delta) } },
                orientation = Orientation.Horizontal,
                // Swiped far enough: dismiss; otherwise spring back.
                onDragStopped = {
                    if (kotlin.math.abs(offset.value) > 240f) {
                        // Past 240 in either direction the card is dismissed where it is, with no
                        // snap back.
                        onDismiss()
                    } else {
                        // This suspends in the drag-stop coroutine and springs the card back from
                        // its current offset.
                        offset.animateTo(0f)
                    }
                },
            )
            .semantics {
                // Error messages use the assertive mode, which interrupts speech. Other kinds use
                // the polite mode and wait.
                liveRegion = if (message.kind == MessageKind.Error) {
                    LiveRegionMode.Assertive
                } else {
                    LiveRegionMode.Polite
                }
            },
        shape = controlShape,
        color = Kp.colors.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, Kp.colors.line),
    ) {
        // The end padding shrinks when an action is present, because the button adds its own 12dp
        // horizontal padding.
        Row(
            modifier = Modifier
                .heightIn(min = 56.dp)
                .padding(
                    start = 12.dp,
                    top = 10.dp,
                    end = if (message.action != null) 4.dp else 16.dp,
                    bottom = 10.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(soft),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(18.dp),
                    tint = strong,
                )
            }
            // The weight lets the text take all free space, keeping the button at the end.
            Text(
                message.text,
                modifier = Modifier.weight(1f),
                color = Kp.colors.ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (message.action != null) {
                // onAction may be null while action is set. A tap then only dismisses. Otherwise
                // the action runs before dismissal.
                KpTextButton(
                    onClick = {
                        message.onAction?.invoke()
                        onDismiss()
                    },
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text(message.action) }
            }
        }
    }
}
