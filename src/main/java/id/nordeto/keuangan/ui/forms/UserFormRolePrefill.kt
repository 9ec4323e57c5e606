package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.RoleOption

/**
 * Isi awal peran untuk formulir pengguna baru: pertahankan peran terpilih,
 * atau default ke 'petugas' bila tersedia di pilihan, selain itu ke peran
 * terakhir yang diizinkan.
 */
fun prefillUserRole(
    user: ManagedUser?,
    roles: List<RoleOption>,
    boleh: (RoleOption) -> Boolean,
    role: MutableState<String>,
) {
    // Only new users with no role picked yet; an edited user or an earlier choice is never
    // overwritten.
    if (user == null && role.value.isEmpty()) {
        // 'petugas' is picked even if boleh rejects it; otherwise the last allowed role, or empty
        // if none.
        role.value = roles.firstOrNull { it.name == "petugas" }?.name
            ?: roles.lastOrNull(boleh)?.name
            ?: ""
    }
}
