/*
 * Draws the bottom action for an agenda occurrence as a single button whose label and style follow
 * the occurrence's done flag; both variants pass that same occurrence to onToggleDone, which
 * decides what toggling does.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.components.KpOutlinedButton

internal class AgendaDetailBottomBar(
    private val occurrence: CalendarItem,
    private val onToggleDone: (CalendarItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val onToggle: () -> Unit = {
            onToggleDone(occurrence)
        }
        // A done occurrence gets the outlined undo button, full width and at least 56 dp tall; an
        // open one gets the main button.
        if (occurrence.done) {
            KpOutlinedButton(
                onClick = onToggle,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            ) {
                Text("Tandai belum selesai")
            }
        } else {
            KwMainButton("Tandai selesai", onToggle)
        }
    }
}
