package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi
import kotlinx.coroutines.CancellationException

// Ambil peran dan katalog izin; gagal memuat katalog ditelan dan diganti daftar kosong (pembatalan tidak).
internal suspend fun loadRolesData(api: KeuanganApi): RolesData {
    val roles = api.roles().data
    // Only a catalog failure falls back to an empty list; a roles failure still propagates.
    val catalog = try {
        api.permissions().data
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        emptyList()
    }
    return RolesData(roles, catalog)
}
