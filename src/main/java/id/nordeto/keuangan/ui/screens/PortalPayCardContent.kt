/*
 * Renders the instruction card for a pending online payment: a header with the method name and a
 * waiting status pill, then the payment target, then the total to pay. The payment target is the
 * virtual account number with a copy button, or, only when there is no such number, a button that
 * opens the payment URL. Copy and link actions report back through ctx.notify.
 */
package id.nordeto.keuangan.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.PortalPayment
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.copyText
import id.nordeto.keuangan.ui.openLink
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.forms.OrgCopyRow
import id.nordeto.keuangan.ui.forms.OrgMainButton
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/** Kartu instruksi untuk pembayaran daring yang masih menunggu selesai. */
@Composable
internal fun ColumnScope.PortalPayCardContent(
    pending: PortalPayment,
    context: Context,
    ctx: ScreenContext,
) {
    // The name's weight(1f) takes the spare width, which pushes the status pill to the right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            pending.methodName,
            style = MaterialTheme.typography.titleMedium,
            color = Kp.colors.ink,
            modifier = Modifier.weight(1f),
        )
        // The pill always shows Waiting, since this card only renders pending payments.
        InvoiceStatusPill(InvoiceStatus.Waiting)
    }

    // A local copy keeps the null check valid inside the copy lambda below.
    val vaNumber = pending.vaNumber
    if (vaNumber != null) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Nomor virtual account",
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
            )
            Text(
                vaNumber,
                style = MaterialTheme.typography.headlineMedium.merge(Num),
                color = Kp.colors.ink,
            )
        }
        OrgMainButton(
            "Salin nomor",
            {
                // A notification is shown only when copyText returns a non-null message.
                copyText(context, "Nomor virtual account", vaNumber)?.let { ctx.notify(it) }
            },
            icon = Icons.Outlined.ContentCopy,
        )
    }

    val paymentUrl = pending.paymentUrl
    // When both values are present, the virtual account takes precedence and this button is
    // hidden.
    if (paymentUrl != null && pending.vaNumber == null) {
        OrgMainButton(
            "Buka halaman pembayaran",
            {
                // When openLink returns false, the user is told that no browser can open the page.
                if (!openLink(context, paymentUrl)) {
                    ctx.notify("Tidak ada peramban untuk membuka halaman pembayaran.")
                }
            },
        )
    }

    HorizontalDivider(color = Kp.colors.line)

    // For amount 100000 and fee 2500, the row shows rupiah(102500) with a fee note. The copy
    // action copies the unformatted "102500".
    val total = pending.amount + pending.fee
    OrgCopyRow(
        label = "Jumlah yang dibayar",
        value = rupiah(total),
        detail = if (pending.fee > 0) "Termasuk biaya layanan ${rupiah(pending.fee)}" else null,
        onCopy = { copyText(context, "Jumlah", total.toString())?.let { ctx.notify(it) } },
    )
}
