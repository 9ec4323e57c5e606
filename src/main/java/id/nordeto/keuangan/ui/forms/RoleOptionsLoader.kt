package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.RoleOption

/**
 * Memuat opsi peran untuk pemilih peran formulir pengguna. Kegagalan
 * dipropagasi ke pemanggil.
 */
suspend fun KeuanganApi.loadRoleOptions(): List<RoleOption> = roleOptions().data
