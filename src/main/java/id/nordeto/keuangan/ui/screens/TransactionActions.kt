/*
 * Lays out a list of action composables in one row below a divider. Each action receives a
 * modifier that it must apply to its own root so that the widths come out equal.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.theme.Kp

@Composable
internal fun TransactionActions(actions: List<@Composable (Modifier) -> Unit>) {
    Column {
        HorizontalDivider(color = Kp.colors.line)
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight comes from the Row scope, so the modifier is built here; two actions each get
            // half the width left after one 12dp gap and are at least 56dp tall.
            actions.forEach { action ->
                action(
                    Modifier.weight(1f)
                        .heightIn(min = 56.dp),
                )
            }
        }
    }
}
