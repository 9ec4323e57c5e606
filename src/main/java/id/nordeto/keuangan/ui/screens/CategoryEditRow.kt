package id.nordeto.keuangan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable

/** Edit selalu bisa, baik sudah dipakai maupun belum. */
@Composable
internal fun CategoryEditRow(keluar: Boolean, onEdit: () -> Unit) = KasActionRow(
    icon = Icons.Outlined.Edit,
    title = if (keluar) "Ubah nama atau pos" else "Ubah nama",
    onClick = onEdit,
)
