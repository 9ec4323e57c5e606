/*
 * Lays out three children inside the caller's column: a header row with the transfer status pill,
 * a row with the formatted amount and a copy button, and a reminder with the due date. Text comes
 * from rupiah and tanggalPanjang. The copy action passes the raw amount to copyText and calls
 * ctx.notify only when copyText returns a non-null value.
 */
package id.nordeto.keuangan.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.SubscriptionInvoice
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.copyText
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggalPanjang
import id.nordeto.keuangan.ui.forms.OrgSmallButton
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

internal class TransferInvoiceAmountContent(
    private val invoice: SubscriptionInvoice,
    private val context: Context,
    private val ctx: ScreenContext,
) {

    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Jumlah yang ditransfer",
                modifier = Modifier.weight(1f),
                color = Kp.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The status goes through statusTransfer before the pill draws it. The weighted label
            // on the left pushes the pill to the end of the row.
            InvoiceStatusPill(statusTransfer(invoice.status))
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                rupiah(invoice.amount),
                modifier = Modifier.weight(1f),
                color = Kp.colors.ink,
                style = MaterialTheme.typography.displaySmall.merge(Num),
            )
            // The copied value is invoice.amount.toString(), not the rupiah text shown beside the
            // button.
            OrgSmallButton(label = "Salin", onClick = {
                copyText(context, "Jumlah", invoice.amount.toString())?.let { ctx.notify(it) }
            }, icon = Icons.Outlined.ContentCopy)
        }
        Text(
            "Transfer tepat sejumlah ini supaya mudah dicocokkan. " +
                "Bayar sebelum ${tanggalPanjang(invoice.dueOn)}.",
            color = Kp.colors.ink,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
