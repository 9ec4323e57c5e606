/*
 * Renders the starting-point chips for a role form: one clears the granted permissions, and one
 * per source role copies that role's permissions. The chosen start id and the granted list are
 * shared MutableState, so each click updates both together.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.RoleDetail

import kotlin.collections.emptyList

/** Source chips: Kosong + copy another role's permissions (only those that can be granted). */
private class RoleFormSourceChipsContent(
    private val startFrom: MutableState<Int?>,
    private val granted: MutableState<List<String>>,
    private val sources: List<RoleDetail>,
    private val canGrant: (String) -> Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Start id 0 marks the empty choice.
        OrgChip("Kosong", selected = startFrom.value == 0, onClick = {
            startFrom.value = 0; granted.value = emptyList()
        })
        sources.forEach { s ->
            OrgChip("Salin ${s.displayName}", selected = startFrom.value == s.id, onClick = {
                startFrom.value = s.id
                granted.value = s.permissions.filter(canGrant).distinct()
            })
        }
    }
}
