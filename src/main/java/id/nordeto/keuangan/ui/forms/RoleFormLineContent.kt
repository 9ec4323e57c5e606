/*
 * Renders one collapsible permission area of a role form: a header with the area label, a granted
 * count, an optional bulk toggle and an expand arrow, then, while open, one ModuleRow per module.
 * State lives in caller-owned holders: granted is rewritten by both the bulk toggle and each
 * ModuleRow, collapsed is keyed by area label, and meaning receives the module picked for
 * explanation. The values have and set are read as given and are not recomputed from granted here.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.PermissionGroup
import id.nordeto.keuangan.ui.theme.Kp

internal class RoleFormLineContent(
    private val open: Boolean,
    private val area: PermissionArea,
    private val readOnly: Boolean,
    private val allowed: List<String>,
    private val granted: MutableState<List<String>>,
    private val have: Int,
    private val names: List<String>,
    private val set: Set<String>,
    private val collapsed: SnapshotStateMap<String, Boolean>,
    private val isProtected: Boolean,
    private val canGrant: (String) -> Boolean,
    private val meaning: MutableState<PermissionGroup?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(start = 16.dp, end = 4.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    area.label,
                    style = MaterialTheme.typography.titleLarge,
                    color = Kp.colors.ink,
                )
                // With have 3 and five names this shows "3 dari 5 izin".
                Text(
                    "$have dari ${names.size} izin",
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                )
            }
            if (!readOnly) {
                // This is true only when allowed is non-empty and every allowed name is already in
                // set. For allowed [a, b] and set {a} it is false, so the button offers "Semua".
                val all = allowed.isNotEmpty() && allowed.all { it in set }
                // Clearing subtracts only the allowed names, so grants outside allowed survive.
                // Filling appends the allowed names and uses distinct, so a name that was already
                // granted stays single. With an empty allowed list the button is disabled.
                OrgSmallButton(
                    label = if (all) "Kosongkan" else "Semua",
                    onClick = {
                        granted.value = if (all) granted.value - allowed.toSet() else (granted.value + allowed).distinct()
                    },
                    enabled = allowed.isNotEmpty(),
                )
            }
            // An open area is marked collapsed, a collapsed one is reopened
            IconButton(onClick = { collapsed[area.label] = open }) {
                Icon(if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown, null)
            }
        }
        if (open) {
            area.modules.forEach { m ->
                HorizontalDivider(color = Kp.colors.line, modifier = Modifier.padding(horizontal = 16.dp))
                // A grant is appended and deduplicated. A revoke uses List minus, which drops only
                // the first matching entry.
                ModuleRow(
                    m,
                    isProtected,
                    readOnly,
                    set,
                    canGrant,
                    { meaning.value = m },
                ) { name, value ->
                    granted.value = if (value) (granted.value + name).distinct() else granted.value - name
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
