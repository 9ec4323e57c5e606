/*
 * Shows the bill detail's bottom actions. Each button has its own flag, so none, one or both can
 * appear. Both act on the same next period: paying opens a form for it, while the skip button only
 * stores it in the shared skipTarget state.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.BillPeriod
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.KpOutlinedButton

/** Bottom action bar: pay the next period, or pick it as the period to skip. */
internal class BillDetailBottomBar(
    private val canPay: Boolean,
    private val bill: Bill,
    private val context: ScreenContext,
    private val next: BillPeriod,
    private val canManage: Boolean,
    private val skipTarget: MutableState<BillPeriod?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (canPay) {
            // The label is payVerb(bill) followed by the formatted bill amount. Tapping opens the
            // pay form keyed by the bill id and next.dueOn.
            KwMainButton(
                "${payVerb(bill)} ${rupiah(bill.amount)}",
                onClick = { context.openForm(FormRequest.PayBill(bill.id, next.dueOn)) },
            )
        }
        if (canManage) {
            // No request is sent here. The tap only writes next into skipTarget.
            KpOutlinedButton(
                onClick = { skipTarget.value = next },
                modifier = Modifier.fillMaxWidth(),
                content = SkipButtonContent(next),
            )
        }
    }
}
