/*
 * Renders a two-option segmented control as a lazy list item, choosing between the "out" and "in"
 * keys and writing the pick back into the shared view state.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.ui.components.SegmentedChoice

internal class CategoriesSegmentedChoiceItem(private val view: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each pair is key to label; only the key reaches view.value, so readers of view compare
        // against "out" or "in".
        SegmentedChoice(
            listOf("out" to "Pengeluaran", "in" to "Pemasukan"),
            view.value,
            onSelect = { view.value = it },
        )
    }
}
