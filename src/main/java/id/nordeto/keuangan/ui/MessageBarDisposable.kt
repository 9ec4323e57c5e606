/*
 * Resets the message host's bottom-bar padding to zero dp when its effect leaves composition or
 * restarts.
 */
package id.nordeto.keuangan.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.components.MessageHostState

internal class MessageBarDisposable(
    private val messages: MessageHostState,
) : DisposableEffectResult {
    override fun dispose() {
        messages.bottomBar = 0.dp
    }
}
