/*
 * Lays out two equal-width buttons in a row, and each one opens a new-transaction form for the
 * project's account. The outlined button sends type "in" and the filled button sends type "out".
 * Both pass the project name as the subtitle. Nothing is saved here, because each click only hands
 * a FormRequest to context.openForm.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton

@Composable
internal fun ColumnScope.ProjectDetailTransactionButtons(context: ScreenContext, project: Project) {
    // Top alignment keeps the buttons' top edges level if one grows past its 56 dp minimum height.
    // The 12 dp gap is taken out before the width is shared.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // weight(1f) on both buttons splits the remaining width evenly. maxLines = 1 and the
        // narrow 8 dp side padding keep each label on a single line.
        KpOutlinedButton(
            onClick = { context.openForm(FormRequest.NewTransaction("in", accountId = project.accountId, title = "Catat pemasukan", subtitle = project.name)) },
            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) { Text("Masuk", maxLines = 1) }
        // This matches the income button except for the "out" type and the title. Change their
        // layout together so the pair stays symmetric.
        KpButton(
            onClick = { context.openForm(FormRequest.NewTransaction("out", accountId = project.accountId, title = "Catat pengeluaran", subtitle = project.name)) },
            modifier = Modifier.weight(1f).heightIn(min = 56.dp),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) { Text("Keluar", maxLines = 1) }
    }
}
