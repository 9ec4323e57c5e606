/*
 * Packs the done and dismiss callbacks, busy flag, save counter, label and last message into a
 * no-argument callback for close; the counter and message are passed as holders, not snapshots.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CloseAction(
    private val onDone: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val savedCount: MutableIntState,
    private val label: String,
    private val lastMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = close(onDone, onDismiss, busy, savedCount, label, lastMessage)
}
