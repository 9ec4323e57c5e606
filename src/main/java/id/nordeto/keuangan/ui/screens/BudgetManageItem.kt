/*
 * Shows the empty state of a month's budget. It displays a muted message naming the month and,
 * only when manage is true, an add-category button plus an optional copy button. The block keeps
 * no state of its own: every action goes back through onOpen or onCopy, so the caller decides what
 * opening a sheet or copying does.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.theme.Kp

/** Blok kosong anggaran, dengan tindakan bagi pengguna yang mengelola anggaran. */
@Composable
internal fun LazyItemScope.BudgetManageItem(
    bulan: String,
    manage: Boolean,
    onOpen: (BudgetSheet) -> Unit,
    copyFrom: String?,
    onCopy: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Belum ada kategori yang dianggarkan untuk $bulan.",
            color = Kp.colors.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The manage flag gates both buttons, so when it is false the block is text only, even if
        // copyFrom is set.
        if (manage) {
            // Wraps onOpen with BudgetSheet.Pick, so this block can only ever request the pick
            // sheet.
            KpButton(onClick = { onOpen(BudgetSheet.Pick) }, modifier = Modifier.fillMaxWidth()) {
                Text("Tambah kategori")
            }
            // Tombol salin hanya muncul bila ada bulan sumber.
            if (copyFrom != null) {
                KpOutlinedButton(
                    onClick = onCopy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Salin dari $copyFrom")
                }
            }
        }
    }
}
