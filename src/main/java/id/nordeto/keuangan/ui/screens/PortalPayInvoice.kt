package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.PortalClient
import id.nordeto.keuangan.data.PortalInvoiceDetail
import id.nordeto.keuangan.data.PortalPayment

/** Pick a payment method for the open invoice. The statement stays in view: the returned
 *  [PortalPayment] is put into its gateway instead of replacing its detail. */
internal suspend fun payInvoice(client: PortalClient,
                                invoiceId: Int,
                                code: String,
                                choosingAgain: MutableState<Boolean>,
                                detail: MutableState<PortalInvoiceDetail?>,
                                failure: MutableState<String?>,
                                busy: MutableState<Boolean>) {
    // The call's outcome is handled in one of the two branches below, and busy is cleared after
    // either one.
    client.pay(invoiceId, code)
        .onSuccess { payment ->
            choosingAgain.value = false
            // The payment goes into the gateway of the current detail, so the statement stays on
            // screen. If no detail is loaded, it stays null and the payment is not kept.
            detail.value = detail.value?.let { current -> current.copy(gateway = current.gateway.copy(pending = payment)) }
        }
        .onFailure { failure.value = it.message }
    // Runs after both success and failure, so the busy state always ends.
    busy.value = false
}
