package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Deleted
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.RoleDetail

/** Kontrak hapus peran. */
suspend fun KeuanganApi.deleteRoleCall(role: RoleDetail): Envelope<Deleted> = deleteRole(role.id)
