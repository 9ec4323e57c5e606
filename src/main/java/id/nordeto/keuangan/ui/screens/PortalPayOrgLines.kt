/*
 * Renders the organisation summary rows for an invoice: the amount paid, the current plan, a
 * divider, then the active-until date from the portal data.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.PortalInvoiceDetail
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggalPanjang
import id.nordeto.keuangan.ui.forms.OrgKv
import id.nordeto.keuangan.ui.theme.Kp

@Composable
internal fun ColumnScope.PortalPayOrgLines(current: PortalInvoiceDetail,
                                           portal: PortalState,
                                           detail: MutableState<PortalInvoiceDetail?>) {
    // When pendingPaid yields null for the held detail, the row falls back to the invoice total.
    OrgKv("Jumlah dibayar", rupiah(pendingPaid(detail.value) ?: current.total))
    // The plan row is skipped entirely if the portal data, service or plan is null.
    portal.data?.service?.plan?.let { OrgKv("Paket sekarang", it) }
    HorizontalDivider(color = Kp.colors.line)
    OrgKv("Aktif sampai", tanggalPanjang(portal.data?.service?.periodEnd), last = true)
}
