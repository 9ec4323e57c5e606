/*
 * Binds a two-option segmented control to the shared urut state: the keys "perhatian" and "pos"
 * are stored, the labels are only shown, and a tap writes straight into the state.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.ui.components.SegmentedChoice

/** Pilihan urutan daftar kategori. */
@Composable
fun LazyItemScope.BudgetSegmentedChoiceItem(urut: MutableState<String>) {
    SegmentedChoice(
        listOf(
            "perhatian" to "Perlu perhatian dulu",
            "pos" to "Per pos",
        ),
        urut.value,
        { urut.value = it },
    )
}
