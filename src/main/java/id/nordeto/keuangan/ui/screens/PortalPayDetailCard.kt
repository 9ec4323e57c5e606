/*
 * Shows the invoice total formatted as rupiah, followed by one text line per bank account built
 * from that account's values.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.data.PortalInvoiceDetail
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

import kotlinx.serialization.json.JsonPrimitive

/** The amount to pay and the bank accounts to send it to, one line per account. */
@Composable
internal fun ColumnScope.PortalPayDetailCard(current: PortalInvoiceDetail) {
    Text(rupiah(current.total), color = Kp.colors.ink, style = MaterialTheme.typography.headlineMedium.merge(Num))
    for (account in current.bankAccounts) {
        // Keeps only JSON primitives with non-blank content, in the order the values come, so
        // values "A", "" and "123" show as "A · 123"; nested objects and arrays are dropped.
        Text(account.values.mapNotNull { (it as? JsonPrimitive)?.content?.takeIf { v -> v.isNotBlank() } }.joinToString(" · "),
            color = Kp.colors.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
