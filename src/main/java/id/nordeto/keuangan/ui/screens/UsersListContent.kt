/*
 * Shows the users list and connects its callbacks to state shared with the rest of the screen.
 * Opening a user stores its id in openedId. Choosing an invitation stores that invitation.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.forms.Invitation

@Composable
internal fun UsersListContent(
    loaded: UsersData,
    ctx: ScreenContext,
    full: Boolean,
    limit: Int?,
    activeCount: Int?,
    openedId: MutableState<Int?>,
    invitation: MutableState<Invitation?>,
    invitationError: MutableState<String?>,
) {
    // A missing active count is passed on as zero.
    UsersList(
        data = loaded,
        ctx = ctx,
        limit = limit,
        full = full,
        activeCount = activeCount ?: 0,
        onOpen = remember(openedId) { { u: ManagedUser -> openedId.value = u.id } },
        onInvite = remember {
            { inv: Invitation ->
                invitation.value = inv
                // Clearing the error keeps a message from an earlier invitation from showing
                // against the new one.
                invitationError.value = null
            }
        },
    )
}
