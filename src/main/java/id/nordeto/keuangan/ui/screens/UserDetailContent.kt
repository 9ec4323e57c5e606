/*
 * Shows a managed user's contact details, last login and activity counts as label-value rows
 * inside the caller's column, with placeholder text for missing values.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.ui.forms.OrgKv
import id.nordeto.keuangan.ui.tanggal

@Composable
internal fun ColumnScope.UserDetailContent(m: ManagedUser) {
    OrgKv("Nomor HP", m.phone ?: "Belum diisi")
    OrgKv("Email", m.email ?: "Belum diisi")
    OrgKv("Terakhir masuk", m.lastLoginAt?.let { tanggal(it) } ?: "Belum pernah")
    // Zero or negative counts show "Tidak ada"; three accounts show "3 akun".
    OrgKv("Akun dipegang", if (m.accountsCount > 0) "${m.accountsCount} akun" else "Tidak ada")
    OrgKv("Transaksi dicatat", if (m.transactionsCount > 0) "${m.transactionsCount}" else "Belum ada")
}
