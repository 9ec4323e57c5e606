/*
 * Hands a prepared list of debts to DebtList and turns its callbacks into shared-state changes. A
 * row tap becomes a write to the opened state, and a pay tap becomes a PayDebt form request.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext

internal class DebtListPane(
    private val rows: List<Debt>,
    private val payable: Boolean,
    private val ctx: ScreenContext,
    private val opened: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        // Pay permission is checked against the "debts.pay" key on each composition. onOpen stores
        // the Int it is given in opened, and onPay sends only the debt's id.
        DebtList(
            debts = rows,
            payable = payable,
            canPay = ctx.canWrite("debts.pay"),
            onOpen = { opened.value = it },
            onPay = { ctx.openForm(FormRequest.PayDebt(it.id)) })
    }
}
