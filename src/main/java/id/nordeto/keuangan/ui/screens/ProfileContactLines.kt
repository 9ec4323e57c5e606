/*
 * Shows the user's email and phone as labelled rows, falling back to the "Belum diisi" text when
 * either value is null.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.forms.OrgKv

@Composable
private fun ColumnScope.ProfileContactLines(user: CurrentUser) {
    OrgKv(
        label = "Email",
        value = user.email ?: "Belum diisi",
    )
    OrgKv(
        label = "Nomor HP",
        value = user.phone ?: "Belum diisi",
    )
}
