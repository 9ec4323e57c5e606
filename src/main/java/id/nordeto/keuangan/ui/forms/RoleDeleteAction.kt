/*
 * Deletes a role through the repository call wrapper, reporting success through onDone or storing
 * the failure message, then clears the busy flag.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.RoleDetail

suspend fun deleteRoleAction(
    container: AppContainer,
    role: RoleDetail,
    onDone: (String) -> Unit,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    container.repository.call { deleteRoleCall(role) }
        .onSuccess {
            deleting.value = false
            onDone("Peran ${role.displayName} dihapus.")
        }
        .onFailure {
            deleteError.value = it.message ?: "Peran belum bisa dihapus."
        }
    // Runs after both outcomes, so the caller's busy state is released even when deletion fails.
    busy.value = false
}
