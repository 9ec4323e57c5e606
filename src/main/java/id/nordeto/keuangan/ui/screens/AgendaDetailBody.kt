/*
 * Wraps the agenda detail content for one calendar occurrence. It wires the edit and delete
 * actions to the shared screen context and delete-prompt state, then renders AgendaBody.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext

internal class AgendaDetailBody(
    private val occurrence: CalendarItem,
    private val canEdit: Boolean,
    private val context: ScreenContext,
    private val askDelete: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: Agenda) {
        val onEdit: () -> Unit = {
            context.openForm(FormRequest.EditAgenda(item))
        }
        // Only raises the confirmation flag; deleteAgendaAction is what clears it after a
        // successful delete.
        val onDelete: () -> Unit = {
            askDelete.value = true
        }
        AgendaBody(item, occurrence, canEdit, onEdit, onDelete)
    }
}
