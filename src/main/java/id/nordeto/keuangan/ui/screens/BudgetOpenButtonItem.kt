/*
 * Full-width button that passes BudgetSheet.Pick to onOpen and opens nothing by itself, matching
 * the add button in the empty-state block.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import id.nordeto.keuangan.ui.components.KpButton

@Composable
internal fun LazyItemScope.BudgetOpenButtonItem(onOpen: (BudgetSheet) -> Unit) {
    KpButton(onClick = { onOpen(BudgetSheet.Pick) }, modifier = Modifier.fillMaxWidth()) {
        Text("Buka Anggaran Berikutnya")
    }
}
