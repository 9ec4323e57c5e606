/*
 * Re-reads one invoice from the portal client and passes it to accept along with the shared screen
 * state, adding a notice while it is still unpaid; a failed fetch produces only a notice.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.PortalClient
import id.nordeto.keuangan.data.PortalInvoiceDetail
import id.nordeto.keuangan.ui.ScreenContext

import kotlinx.coroutines.CoroutineScope

/** Fetches the invoice again and accepts it; tells the user when it is not paid yet. */
internal suspend fun checkInvoiceStatus(client: PortalClient,
                                        invoiceId: Int,
                                        ctx: ScreenContext,
                                        scope: CoroutineScope,
                                        detail: MutableState<PortalInvoiceDetail?>,
                                        announced: MutableState<Boolean>,
                                        portal: PortalState,
                                        busy: MutableState<Boolean>,
) {
    client.invoice(invoiceId)
        .onSuccess { invoice ->
            accept(scope, detail, announced, portal, invoice)
            // accept runs for every fetched invoice, and the extra notice appears for any status
            // other than the exact string "lunas".
            if (invoice.status != "lunas") {
                ctx.notify("Pembayarannya belum kami terima. Bila baru saja dibayar, tunggu sebentar lalu periksa lagi.")
            }
        }
        .onFailure { ctx.notify(it.message ?: "Status belum bisa diperiksa.") }
    // Reached after either branch, so busy is released whether the fetch succeeded or failed.
    busy.value = false
}
