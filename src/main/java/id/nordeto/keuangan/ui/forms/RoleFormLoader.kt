package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi

/**
 * Memuat daftar izin (wajib) dan peran sistem (opsional) untuk layar
 * peran. Kegagalan peran tidak menggagalkan keseluruhan pemuatan.
 */
internal suspend fun KeuanganApi.loadRoleFormData(): RoleFormData {
    val permissions = permissions()
    // Any failure loading roles becomes null, leaving systemRoles empty, while a permissions
    // failure propagates.
    val roles = runCatching { roles() }.getOrNull()
    return RoleFormData(
        catalog = permissions.data,
        roles = roles?.data ?: emptyList(),
    )
}
