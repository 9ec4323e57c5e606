/*
 * Adds a small button to a row that opens the user form with no existing user, which starts adding
 * a new one.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.KpButton

@Composable
internal fun RowScope.UsersScreenButton(ctx: ScreenContext, full: Boolean) {
    // The button is hidden when the context is read-only or when full is true, so neither case can
    // open the add form.
    if (!ctx.readOnly && !full) {
        // The click lambda is remembered per context, so it is rebuilt only when ctx changes.
        KpButton(
            onClick = remember(ctx) { { ctx.openForm(FormRequest.EditUser(null)) } },
            modifier = Modifier.padding(end = 8.dp),
            small = true,
        ) { Text("Tambah") }
    }
}
