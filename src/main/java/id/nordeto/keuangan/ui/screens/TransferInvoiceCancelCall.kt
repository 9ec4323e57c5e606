/*
 * Wraps cancelling one invoice as a suspend function value: invoking it with a KeuanganApi calls
 * cancelInvoice with that invoice's id.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.SubscriptionInvoice

internal class TransferInvoiceCancelCall(
    private val invoice: SubscriptionInvoice,
) : suspend (KeuanganApi) -> Envelope<SubscriptionInvoice> {
    override suspend fun invoke(api: KeuanganApi): Envelope<SubscriptionInvoice> =
        api.cancelInvoice(invoice.id)
}
