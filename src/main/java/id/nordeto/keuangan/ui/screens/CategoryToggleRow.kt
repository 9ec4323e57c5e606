/*
 * Renders the toggle row for a category, taking its wording and icon from the isActive flag. Both
 * branches call the same onToggle, so the caller decides what toggling does.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import id.nordeto.keuangan.data.Category

/**
 * Nonaktifkan atau aktifkan lagi kategori ini. Yang nonaktif tidak muncul
 * saat mencatat; transaksi lama dan laporannya tetap.
 */
@Composable
internal fun CategoryToggleRow(category: Category, onToggle: () -> Unit) {
    // An active category offers deactivation and an inactive one offers reactivation; for example,
    // isActive = false shows the Visibility icon.
    if (category.isActive) {
        KasActionRow(
            icon = Icons.Outlined.VisibilityOff,
            title = "Nonaktifkan",
            description = "Tidak muncul lagi saat mencatat. Transaksi lama dan laporannya tetap.",
            busy = false,
            onClick = onToggle,
        )
    } else {
        KasActionRow(
            icon = Icons.Outlined.Visibility,
            title = "Aktifkan lagi",
            description = "Muncul lagi saat mencatat.",
            busy = false,
            onClick = onToggle,
        )
    }
}
