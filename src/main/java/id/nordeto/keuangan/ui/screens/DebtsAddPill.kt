/*
 * Draws a header pill that opens a new-debt form for the kind currently selected. The pill reads
 * the debt list from the loader and the kind from shared state. Its label is "Hutang" when payable
 * is true and "Piutang" otherwise.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.value

/** Header action: the add pill is only shown when the selected kind already has entries. */
internal class DebtsAddPill(
    private val loader: Loader<List<Debt>>,
    private val canManage: Boolean,
    private val payable: Boolean,
    private val ctx: ScreenContext,
    private val kind: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val debts = loader.value
        // A null loader value counts as having no entries, so the pill stays hidden until a list
        // is present.
        val hasEntries = debts?.any { it.kind == kind.value } ?: false
        if (!canManage) return
        if (!hasEntries) return
        // The request reads kind.value when clicked, not during composition, so it always uses the
        // selection at that moment.
        KwHeaderPill(label = if (payable) "Hutang" else "Piutang", onClick = {
            ctx.openForm(FormRequest.NewDebt(kind.value))
        })
    }
}
