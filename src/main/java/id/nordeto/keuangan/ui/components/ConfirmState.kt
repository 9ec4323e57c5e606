package id.nordeto.keuangan.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks the confirmation a screen is waiting on. No pending question means no dialog. */
class ConfirmState {
    /**
     * Outside this module it can only be set through ask.
     */
    var pending: Confirmation? by mutableStateOf(null)
        internal set

    /**
     * Ask for confirmation before running [onConfirm].
     *
     * Nothing happens until the user confirms.
     */
    fun ask(
        title: String,
        text: String,
        confirmLabel: String = "Ya",
        danger: Boolean = false,
        dismissLabel: String = "Batal",
        onConfirm: () -> Unit,
    ) {
        // A new question replaces any pending one, whose onConfirm is then dropped unrun.
        pending = Confirmation(title, text, confirmLabel, danger, dismissLabel, onConfirm)
    }
}
