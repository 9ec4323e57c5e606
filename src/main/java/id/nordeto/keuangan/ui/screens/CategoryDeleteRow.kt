/*
 * Renders the delete row for a category, using the usage count n to choose between a disabled
 * notice and a clickable destructive action that calls onDelete.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.Composable

/**
 * Hapus permanen. Hanya untuk yang belum pernah dipakai; kategori yang sudah
 * punya transaksi barisnya dimatikan.
 */
@Composable
internal fun CategoryDeleteRow(n: Int, onDelete: () -> Unit) {
    // Any positive count, for example n = 3, shows the disabled row with that count and passes no
    // click handler.
    if (n > 0) {
        KasActionRow(
            icon = Icons.Outlined.DeleteOutline,
            title = "Hapus tidak tersedia",
            description = "Sudah dipakai $n transaksi. Kategori yang belum dipakai bisa dihapus.",
            nada = KasNada.Mati,
        )
    } else {
        KasActionRow(
            icon = Icons.Outlined.DeleteOutline,
            title = "Hapus kategori",
            description = "Belum dipakai, jadi bisa dihapus permanen.",
            nada = KasNada.Bahaya,
            onClick = onDelete,
        )
    }
}
