/*
 * Asks the portal client to cancel one invoice, then either refreshes the portal, closes the page
 * and notifies the user, or stores an error message, and clears the busy flag in both cases.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.PortalClient
import id.nordeto.keuangan.ui.ScreenContext

/** Cancels the open subscription invoice; on success the portal state is refreshed before the
 *  page closes. */
internal suspend fun cancelSubscription(client: PortalClient,
                                        invoiceId: Int,
                                        portal: PortalState,
                                        onClose: () -> Unit,
                                        ctx: ScreenContext,
                                        cancelling: MutableState<Boolean>,
                                        cancelError: MutableState<String?>,
                                        busy: MutableState<Boolean>,
) {
    client.cancel(invoiceId)
        .onSuccess {
            portal.refresh()
            // Only a successful cancel resets cancelling; on failure it keeps its value and
            // cancelError holds the message.
            cancelling.value = false
            onClose()
            ctx.notify("Tagihan langganan dibatalkan.")
        }
        .onFailure { cancelError.value = it.message ?: "Tagihan langganan gagal dibatalkan." }
    busy.value = false
}
