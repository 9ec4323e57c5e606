/*
 * Emits an 8dp spacer, then the usage block for the given project, in that order, so the block
 * sits below preceding content.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Project

/** Jarak 8dp lalu blok pemakaian proyek di dalam kartu kas. */
internal class SpacedAccountProjectUsage(private val project: Project) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Modifier.size sets both width and height, so the gap is 8dp on each axis.
        Spacer(modifier = Modifier.size(8.dp))
        // The flag is passed as true here.
        ProjectUsage(project, true)
    }
}
