/*
 * Renders a budget panel from a budget line, its planned amount and an overage value. The panel
 * has a header row with the plan on the left and either the overage or the remaining amount on the
 * right. Below it come a progress bar of actual spending against the plan and a caption repeating
 * both figures. Content is an extension on ColumnScope, so it can only be called inside a column
 * layout.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.BudgetLine
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.components.ProgressLine
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

// Panel anggaran di TelusurDetail: anggaran, lebih/sisa, dan pemakaian sebulan.
internal class TelusurDetailBudget(private val line: BudgetLine, private val plan: Long, private val lebih: Long) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the plan label all leftover width, which pushes the overage or
            // remaining figure to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Anggaran ${rupiah(plan)}",
                    style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                    color = Kp.colors.ink, modifier = Modifier.weight(1f),
                )
                // A positive lebih means spending passed the plan and is shown in the bad colour.
                // Zero or negative shows as remaining with the sign flipped, so lebih = -50000
                // displays "Sisa" with rupiah(50000).
                Text(
                    if (lebih > 0) "Lebih ${rupiah(lebih)}" else "Sisa ${rupiah(-lebih)}",
                    style = MaterialTheme.typography.titleMedium.merge(Num),
                    color = if (lebih > 0) Kp.colors.bad else Kp.colors.ink,
                )
            }
            // The fraction is actual over plan as floats, for example 75000 / 100000 = 0.75. With
            // plan 0 the float division gives Infinity or NaN instead of throwing.
            ProgressLine((line.actual.toFloat() / plan.toFloat()), Kp.colors.ink)
            Text(
                "Terpakai sebulan ${rupiah(line.actual)} dari ${rupiah(plan)}",
                style = MaterialTheme.typography.bodySmall.merge(Num),
                color = Kp.colors.muted,
            )
        }
    }
}
