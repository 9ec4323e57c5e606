package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.ui.theme.Kp

/** Summary card: what this role can do, plus the one thing it can't, if any. */
internal class RoleFormSummaryContent(
    private val bisa: List<String>,
    private val tidak: String?,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text("Ringkasan peran ini", color = Kp.colors.ink, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
        // Each allowed item becomes one check line, in list order. An empty list leaves only the
        // title.
        bisa.forEach { b -> OrgCheckLine(b) }
        // The single excluded item is drawn with the negative mark, and only when present.
        if (tidak != null) OrgCheckLine(tidak, false)
    }
}
