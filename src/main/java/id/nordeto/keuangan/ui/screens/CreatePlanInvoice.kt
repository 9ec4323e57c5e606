/*
 * Requests an invoice for a plan with the month count read from months, then reports success
 * through onCreated and ctx.done or stores the failure message in error.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.InvoiceRequest
import id.nordeto.keuangan.data.Plan
import id.nordeto.keuangan.ui.ScreenContext

internal suspend fun createPlanInvoice(
    ctx: ScreenContext,
    plan: Plan,
    months: MutableIntState,
    onCreated: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    ctx.container.repository.call { requestInvoice(InvoiceRequest(plan.code, months.intValue)) }.onSuccess {
        onCreated()
        ctx.done("Tagihan langganan dibuat. Transfer sesuai jumlahnya, lalu kirim buktinya.")
    }.onFailure { error.value = it.message }
    // This is released after either outcome; error may become null when the failure carries no
    // message.
    busy.value = false
}
