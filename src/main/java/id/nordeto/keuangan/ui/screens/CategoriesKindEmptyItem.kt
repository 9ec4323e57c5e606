/*
 * Shows the empty-kind placeholder as a lazy list item, fixed to the non-income view because
 * incomeView is always false here.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategoriesKindEmptyItem(private val manage: Boolean, private val canUseSets: Boolean, private val buatKategori: (String) -> Unit, private val setsState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        KindEmpty(
            incomeView = false,
            manage = manage,
            canUseSets = canUseSets,
            onAdd = { buatKategori("out") },
            onUseSets = { setsState.value = true },
        )
    }
}
