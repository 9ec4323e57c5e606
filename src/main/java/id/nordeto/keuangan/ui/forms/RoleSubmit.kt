package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.RoleDetail
import id.nordeto.keuangan.data.RolePayload

/**
 * Kontrak simpan peran: buat bila peran null, selain itu perbarui.
 */
suspend fun KeuanganApi.submitRole(
    role: RoleDetail?,
    payload: RolePayload,
): RoleDetail = if (role == null) {
    createRole(payload).data
} else {
    // An existing role is updated by its id; a null role creates a new one.
    updateRole(role.id, payload).data
}
