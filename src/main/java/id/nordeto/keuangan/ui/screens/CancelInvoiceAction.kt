/*
 * Cancels one subscription invoice through the repository and routes the outcome into caller-owned
 * Compose state: success closes the view and reports completion, while failure records an error
 * message.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.SubscriptionInvoice
import id.nordeto.keuangan.ui.ScreenContext

internal suspend fun cancelInvoiceAction(
    ctx: ScreenContext,
    invoice: SubscriptionInvoice,
    onClose: () -> Unit,
    cancelling: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    ctx.container.repository.call { cancelInvoice(invoice.id) }.onSuccess {
        cancelling.value = false
        onClose()
        ctx.done("Tagihan langganan ${invoice.number} dibatalkan.")
    }.onFailure { error.value = it.message ?: "Tagihan langganan gagal dibatalkan." }
    // This runs after both outcomes, so busy is released even when cancellation fails.
    busy.value = false
}
