/*
 * Draws the same spacer and usage block as SpacedAccountProjectUsage, with the same true flag, for
 * the business card.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Project

/** Jarak 8dp lalu blok pemakaian proyek di dalam kartu usaha. */
internal class SpacedProjectUsage(private val project: Project) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Modifier.size gives 8dp in both directions, so the gap is 8dp whichever way the column
        // lays out.
        Spacer(modifier = Modifier.size(8.dp))
        ProjectUsage(project, true)
    }
}
