/*
 * Renders the body of a role form from already-loaded roles and a permission catalog. It keeps no
 * state of its own: every edit goes straight into the MutableState holders and the collapsed map
 * passed in by the caller. A protected role gets a lock notice and a key-value card. Any other
 * role gets either a read-only notice or editable fields, followed by a permission summary card.
 * Every case then lists the permission areas as foldable cards, and an existing deletable role
 * ends with a delete row.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.PermissionGroup
import id.nordeto.keuangan.data.RoleDetail
import id.nordeto.keuangan.ui.theme.Kp

@Composable
internal fun RoleFormContent(loaded: RoleFormData, isProtected: Boolean, role: RoleDetail?, readOnly: Boolean, locked: Boolean, me: CurrentUser, errors: FieldErrors, displayName: MutableState<String>, description: MutableState<String>, superadmin: Boolean, canDelete: Boolean, granted: MutableState<List<String>>, total: Int, startFrom: MutableState<Int>, canGrant: (String) -> Boolean, collapsed: SnapshotStateMap<String, Boolean>, meaning: MutableState<PermissionGroup?>, deleting: MutableState<Boolean>, deleteError: MutableState<String?>) {
    val roles = loaded.roles
    val catalog = loaded.catalog
    // Built once per composition from granted; the summary, the per-area counts and each area card
    // use this set for membership checks.
    val grantedNames = granted.value.toSet()

    // Peran Kepala keluarga terlindungi: selalu punya semua izin.
    if (isProtected) {
        OrgPlate(
            text = "${role?.displayName} memegang semua izin dan tidak bisa diubah atau dihapus, supaya keluarga selalu punya pengelola.",
            icon = Icons.Outlined.Lock,
        )
        OrgSoftCard { RoleFormKvContent(role, me, total)(this) }
    } else {
        if (readOnly) {
            OrgPlate(
                text = when {
                    locked -> "Langganan berakhir — peran hanya bisa dilihat sampai diperpanjang."
                    // The checks run in order, so an expired subscription takes precedence over
                    // the notice about editing your own role.
                    role?.name == me.role -> "Peran yang sedang Anda pegang tidak bisa Anda ubah sendiri. Minta Kepala keluarga."
                    else -> "Anda hanya bisa melihat peran ini."
                },
                icon = Icons.Outlined.Lock,
            )
            // The description is shown only when it is non-blank; a null role or a blank text
            // shows nothing.
            role?.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink)
            }
        } else {
            OrgField(value = displayName.value, onValueChange = {
                displayName.value = it; errors.touch("display_name")
            }, label = "Nama peran", required = true,
                error = errors.of("display_name"), placeholder = "mis. Anak, Pengasuh", maxLength = 60)
            OrgField(value = description.value, onValueChange = {
                description.value = it; errors.touch("description")
            }, label = "Keterangan", multiline = true,
                error = errors.of("description"), placeholder = "Apa tugas peran ini", maxLength = 200,
                singleLine = false)
            // Salin izin dari peran lain — hanya untuk peran baru.
            if (role == null) {
                // Protected roles are never offered as sources, so only ordinary roles can seed a
                // new role's permissions.
                val sources = roles.filter { !it.isProtected }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    CompositionLocalText { FieldLabel("Salin izin dari peran lain", required = false) }
                    ChipFlow {
                        // The value -1 means starting from nothing; choosing this chip also clears
                        // any permissions copied earlier.
                        OrgChip(label = "Mulai dari nol", selected = startFrom.value == -1,
                            onClick = { startFrom.value = -1; granted.value = emptyList() })
                        sources.forEach { s ->
                            OrgChip(label = s.displayName, selected = startFrom.value == s.id,
                                onClick = {
                                    startFrom.value = s.id
                                    granted.value = s.permissions.filter { canGrant(it) }
                                })
                        }
                    }
                    Text("Izin peran yang disalin jadi titik awal; ubah sesukanya di bawah.", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                }
            }
        }

        // Ringkasan izin peran ini.
        val (bisa, tidak) = ringkasan(grantedNames, catalog)
        OrgSoftCard {
            RoleFormSummaryContent(bisa, tidak)(this)
        }
    }

    // Izin per area, bisa dilipat per area (menu).
    OrgSectionTitle(title = "Izin", subtitle = "Ketuk nama menu untuk artinya")
    areasOf(catalog).forEach { area ->
        val have = if (isProtected) area.names.size else area.names.count { it in grantedNames }
        val allowed = area.names.filter { canGrant(it) }
        // The map holds the collapsed flag; by default an area is collapsed only while editing and when it has no granted permissions.
        val open = !(collapsed[area.label] ?: (!readOnly && have == 0))
        OrgLineCard(padding = 0.dp) {
            with(RoleFormLineContent(open, area, readOnly, allowed, granted, have, area.names, grantedNames, collapsed, isProtected, canGrant, meaning)) { Content() }
        }
    }
    // This note appears only to editors who are not superadmin, since their choices are limited by
    // canGrant.
    if (!readOnly && !superadmin) {
        Text("Izin yang tidak Anda pegang sendiri tidak bisa diberikan.", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
    }

    // Hapus
    if (canDelete && role != null) {
        HorizontalDivider(color = Kp.colors.line)
        // While members still hold the role, the row is informational only: it has no click
        // handler and no chevron.
        if (role.usersCount > 0) {
            OrgRow(icon = Icons.Outlined.DeleteOutline, title = "Hapus peran",
                hint = "Belum bisa: masih dipegang ${role.usersCount} anggota keluarga. Pindahkan mereka ke peran lain dulu.",
                chevron = false)
        } else {
            OrgRow(icon = Icons.Outlined.DeleteOutline, title = "Hapus peran",
                hint = "Belum dipegang siapa pun, jadi boleh dihapus.",
                danger = true, onClick = { deleting.value = true; deleteError.value = null })
        }
    }
}
