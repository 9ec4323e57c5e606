package id.nordeto.keuangan.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Holds the currently shown message. Calling [show] replaces the current message; there is no
 * stacking.
 *
 * [bottomBar] and [extraBars] hold measured heights of bottom surfaces so a floating message can
 * stay clear of them.
 */
class MessageHostState {
    var current: KpMessage? by mutableStateOf(null)
        private set

    // Measured bottom-bar height.
    var bottomBar by mutableStateOf(0.dp)
        internal set

    // Per-owner measured heights of any extra bottom surfaces.
    internal var extraBars: Map<Any, Dp> by mutableStateOf(emptyMap())

    fun show(
        text: String,
        kind: MessageKind = MessageKind.Info,
        action: String? = null,
        onAction: (() -> Unit)? = null,
    ) {
        // Blank text is ignored, so the current message stays shown.
        if (text.isBlank()) return
        current = KpMessage(text.trim(), kind, action, onAction)
    }

    fun success(text: String) = show(text, MessageKind.Success)
    fun error(text: String) = show(text, MessageKind.Error)
    fun info(text: String) = show(text, MessageKind.Info)

    fun dismiss(id: Long? = null) {
        // With an id, only that message is cleared, so a late dismiss of an older message leaves a
        // newer one in place.
        if (id == null || current?.id == id) current = null
    }
}
