/*
 * Deletes an agenda through the repository and maps the Result onto screen state: on success it
 * closes the delete prompt and the optional view, and on failure it shows a message.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.ui.ScreenContext
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.deleteAgendaAction(
    ctx: ScreenContext,
    agenda: Agenda,
    close: (() -> Unit)?,
    askDelete: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    val result = ctx.container.repository.call { deleteAgendaCall(this, agenda) }
    if (result.isSuccess) {
        askDelete.value = false
        close?.invoke()
        ctx.done("Agenda ${agenda.title} dihapus.")
    }
    val error = result.exceptionOrNull()
    if (error != null) {
        ctx.notify(error.message ?: "Agenda gagal dihapus.")
    }
    // Cleared after both branches, so the busy flag ends on success and failure alike.
    busy.value = false
}
