/*
 * Runs the delete request for one user through the repository. On success it clears the
 * confirmation, closes the dialog and reports a message with the user's name. On failure it shows
 * the error text.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.ui.ScreenContext

internal suspend fun deleteUserLaunch(
    ctx: ScreenContext,
    user: ManagedUser,
    onClose: () -> Unit,
    confirm: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    ctx.container.repository.call { deleteUser(user.id) }
        .onSuccess {
            confirm.value = null
            onClose()
            ctx.done("${user.name} dihapus.")
        }
        .onFailure { error.value = it.message ?: "Gagal menghapus." }
    // The busy flag is reset after either outcome, so the screen never stays stuck in a busy
    // state.
    busy.value = false
}
