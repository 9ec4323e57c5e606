/*
 * Renders one group's card in a lazy list from a category list shared with other groups. The
 * card's rows are narrowed to this group and sorted with urut before display. Editing opens an
 * EditGroup form through the screen context. Adding a category stores this group's id in
 * baruDiPos, and category taps pass straight to onCategory.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext

internal class CategoriesGroupItem(private val group: Group, private val rows: List<Category>, private val manage: Boolean, private val ctx: ScreenContext, private val onCategory: ((Category) -> Unit)?, private val baruDiPos: MutableState<Int?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GroupCard(
            group = group,
            // Only the categories belonging to this group, in display order
            rows = rows.filter { it.groupId == group.id }.urut(),
            manage = manage,
            onEditGroup = { ctx.openForm(FormRequest.EditGroup(group)) },
            onAddCategory = { baruDiPos.value = group.id },
            onCategory = onCategory,
        )
    }
}
