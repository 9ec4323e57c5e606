/*
 * Shows key-value rows for who holds a role and how many permissions it covers, then a muted note
 * about keeping an active holder.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.RoleDetail
import id.nordeto.keuangan.ui.theme.Kp

/** Siapa yang pegang peran ini + cakupan izinnya. */
internal class RoleFormKvContent(
    private val role: RoleDetail?,
    private val me: CurrentUser,
    private val total: Int,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A null role counts as zero holders.
        val count = role?.usersCount ?: 0
        // The suffix is added only when the current user's role name equals this role's name, so 3
        // holders reads "3 anggota (termasuk Anda)".
        OrgKv("Dipegang oleh", count.toString() + " anggota" + (if (role?.name == me.role) " (termasuk Anda)" else ""))
        // Both sides use total, so this row always shows full coverage.
        OrgKv("Izin", "Semua · $total dari $total")
        Text("Selalu harus ada minimal satu ${role?.displayName} aktif. Peran ini hanya bisa diberikan oleh ${role?.displayName}.", color = Kp.colors.muted, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
    }
}
