/*
 * Renders one copyable row for the transfer's destination account. The label and holder line come
 * from the subscription's bank data. The copy action hands the account number to copyText and
 * passes any non-null result to ctx.notify.
 */
package id.nordeto.keuangan.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.data.Subscription
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.copyText
import id.nordeto.keuangan.ui.forms.OrgCopyRow

internal class TransferInvoiceAccountContent(
    private val state: Subscription,
    private val account: String,
    private val context: Context,
    private val ctx: ScreenContext,
) {

    @Composable
    fun ColumnScope.Content() {
        // Example: a bank name "Name" gives "Rekening tujuan · Name", while a null name leaves the
        // bare label with no separator.
        val label = buildString {
            append("Rekening tujuan")
            state.bank.name?.let { append(" · ").append(it) }
        }
        OrgCopyRow(
            label = label,
            value = account,
            detail = state.bank.holder?.let { "a.n. $it" },
            mono = true,
            onCopy = {
                copyText(context, "Nomor rekening", account)?.let { ctx.notify(it) }
            },
        )
    }
}
