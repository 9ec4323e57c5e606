package id.nordeto.keuangan.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import id.nordeto.keuangan.data.Group

data class Reference(val organization: String, val groups: List<Group>) {
    /**
     * A null id matches nothing; duplicate ids return the first.
     */
    fun group(id: Int?): Group? = groups.firstOrNull { id != null && it.id == id }
}

/** Data rujukan bersama (nama keluarga, daftar pos) dari shell yang sudah masuk. */
val LocalReference: ProvidableCompositionLocal<Reference> = staticCompositionLocalOf { Reference("", emptyList()) }

/** Dipanggil setelah sebuah penulisan mengubah data rujukan, agar shell memuat ulang. */
val LocalDataChanged: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }
