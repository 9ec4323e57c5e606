/*
 * Renders the card for categories without a group as a lazy list item, passing tanpaPos unchanged,
 * unlike the group card, which filters.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import id.nordeto.keuangan.data.Category

internal class CategoriesUngroupedItem(private val tanpaPos: List<Category>, private val data: CategoriesData, private val manage: Boolean, private val buatKategori: (String) -> Unit, private val onCategory: ((Category) -> Unit)?) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        UngroupedCard(
            rows = tanpaPos,
            hasGroups = data.groups.isNotEmpty(),
            manage = manage,
            onAddCategory = { buatKategori("out") },
            onCategory = onCategory,
        )
    }
}
