/*
 * This is the role editor and the helpers behind it. RoleForm loads role form data through a
 * loader and derives readOnly from the read-only lock, a protected role, the user's own role and
 * the create or update permission. It then hands the loaded data and all its state to
 * RoleFormContent. Two sheets open from state: meaning lists a permission group's descriptions and
 * names, and deleting shows the delete confirmation. submitRoleForm validates and saves, ringkasan
 * turns granted permissions into summary lines, areasOf groups the catalog by menu area, and
 * ModuleRow draws one group's checkboxes.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.PermissionGroup
import id.nordeto.keuangan.data.RoleDetail
import id.nordeto.keuangan.data.RolePayload
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.LocalReadOnly
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.fieldLabel
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.theme.Kp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Formulir peran: [role] null = peran baru. Peran terlindungi (Kepala keluarga), peran yang
 * dipegang sendiri, langganan yang berakhir, atau tanpa izin ubah membuatnya hanya bisa dilihat;
 * tombolnya lalu hanya menutup.
 */
@Composable
fun RoleForm(
    container: AppContainer,
    user: CurrentUser,
    role: RoleDetail?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val locked = LocalReadOnly.current
    val loader = rememberLoader { container.repository.call { loadRoleFormData() } }
    val errors = rememberFieldErrors("display_name", "description")
    val displayName = rememberSaveable { mutableStateOf(role?.displayName.orEmpty()) }
    val description = rememberSaveable { mutableStateOf(role?.description.orEmpty()) }
    // Plain remember, unlike the name fields, so ticked permissions are not kept across
    // recreation. A new role starts with none.
    val granted = remember { mutableStateOf(role?.permissions.orEmpty()) }
    // -1 = mulai dari nol (belum menyalin peran lain).
    val startFrom = remember { mutableStateOf(-1) }
    // Keyed by string. A state map, so changing an entry recomposes whatever reads it.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }
    // A non-null value opens the meaning sheet below for that group, and setting it back to null
    // closes it.
    val meaning = remember { mutableStateOf<PermissionGroup?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // A new role (role null) is never protected.
    val isProtected = role?.isProtected == true
    // Compared by name with user.role. A match makes the form read-only and rules out deleting.
    val ownRole = role != null && role.name == user.role
    // A new role needs roles.create, and an existing one needs roles.update.
    val mayEdit = if (role == null) user.can("roles.create") else user.can("roles.update")
    val readOnly = locked || isProtected || ownRole || !mayEdit
    // Deleting needs roles.delete but not roles.update, so a role can be deletable while its
    // fields are read-only for lack of update permission.
    val canDelete = !locked && !isProtected && !ownRole && user.can("roles.delete")

    // In read-only mode the button only closes, so it stays enabled. Otherwise it stays disabled
    // until the loader has data.
    FormHost(
        title = when {
            role == null -> "Peran baru"
            // A read-only role shows its name as the title and no subtitle. An editable one shows
            // "Ubah peran" with the name as the subtitle.
            readOnly -> role.displayName
            else -> "Ubah peran"
        },
        subtitle = if (role != null && !readOnly) role.displayName else null,
        onDismiss = onDismiss,
        onSubmit = RoleFormSubmitAction(
            readOnly, onDismiss, errors, scope, displayName, description, granted, busy, container, role, onDone,
        ),
        busy = busy.value,
        error = errors.general,
        submitLabel = when {
            readOnly -> "Tutup"
            role == null -> "Simpan peran"
            else -> "Simpan perubahan"
        },
        submitEnabled = readOnly || loader.value != null,
    ) {
        AsyncContent(loader, fill = false) { loaded ->
            // Pemegang peran terlindungi memegang semua izin, jadi boleh memberikan izin apa pun.
            val superadmin = loaded.roles.any { it.isProtected && it.name == user.role }
            // Outside the protected role, a permission is grantable only if the current user holds
            // it.
            val canGrant: (String) -> Boolean = { superadmin || user.can(it) }
            // Counts every permission in the catalog across all groups.
            val total = loaded.catalog.sumOf { it.permissions.size }
            RoleFormContent(
                loaded, isProtected, role, readOnly, locked, user, errors, displayName, description,
                superadmin, canDelete, granted, total, startFrom, canGrant, collapsed, meaning, deleting, deleteError,
            )
        }
    }

    meaning.value?.let { group ->
        KpSheet(group.label, { meaning.value = null }) {
            // A divider goes between entries, not above the first.
            group.permissions.forEachIndexed { index, p ->
                if (index > 0) HorizontalDivider(color = Kp.colors.line)
                Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(p.description, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink)
                    Text(p.name, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                }
            }
        }
    }

    // role must be non-null as well, since a new role has nothing to delete.
    if (deleting.value && role != null) {
        // The confirm action sets busy and clears the old error before launching deleteRoleAction.
        // Dismissing is ignored while busy, so the sheet cannot close during the request.
        OrgConfirmSheet(
            title = "Hapus peran ${role.displayName}?",
            message = "Peran ini belum dipegang siapa pun. Sesudah dihapus, peran tidak bisa diberikan lagi.",
            confirmLabel = "Hapus peran",
            details = emptyList(),
            busy = busy.value,
            error = deleteError.value,
            onConfirm = {
                busy.value = true
                deleteError.value = null
                scope.launch { deleteRoleAction(container, role, onDone, deleting, deleteError, busy) }
            },
            onDismiss = { if (!busy.value) deleting.value = false },
        )
    }
}

/** Simpan formulir peran; untuk peran yang hanya bisa dilihat, menutup formulir. */
internal fun submitRoleForm(
    readOnly: Boolean,
    onDismiss: () -> Unit,
    errors: FieldErrors,
    scope: CoroutineScope,
    displayName: MutableState<String>,
    description: MutableState<String>,
    granted: MutableState<List<String>>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    role: RoleDetail?,
    onDone: (String) -> Unit,
) {
    // A read-only form's button is a close button, so this path skips validation and saving.
    if (readOnly) {
        onDismiss()
        return
    }
    errors.clear()
    // Only the display name is checked locally; the description may be empty.
    if (displayName.value.isBlank()) {
        errors.reject("display_name", "Isi nama perannya.")
        return
    }
    // Both texts are trimmed and an empty description is sent as null, so "  Bendahara  " is saved
    // as "Bendahara".
    val payload = RolePayload(
        displayName = displayName.value.trim(),
        description = description.value.trim().ifEmpty { null },
        permissions = granted.value,
    )
    busy.value = true
    scope.launch {
        // The message uses the display name from the server's response. Whether role is null
        // decides between the created and saved wording.
        container.repository.call { submitRole(role, payload) }
            .onSuccess { onDone(if (role == null) "Peran ${it.displayName} dibuat." else "Peran ${it.displayName} tersimpan.") }
            .onFailure { errors.fromServer(it) }
        busy.value = false
    }
}

/**
 * Ringkasan peran: satu baris per bagian yang punya izin (mis. "Transaksi: semua"), lalu satu
 * kalimat tentang yang tidak bisa dibuka, atau null bila tidak ada.
 */
internal fun ringkasan(granted: Set<String>, catalog: List<PermissionGroup>): Pair<List<String>, String?> {
    // Each group with at least one granted permission gives one line. The line reads "label:
    // semua" when every permission is granted, and otherwise lists the granted descriptions with
    // their first letter lowercased. For example, a group "Anggaran" with three permissions
    // described "Lihat", "Tambah" and "Hapus", with the first two granted, gives "Anggaran: lihat,
    // tambah".
    val bisa = catalog.mapNotNull { g ->
        val punya = g.permissions.filter { it.name in granted }
        when {
            punya.isEmpty() -> null
            punya.size == g.permissions.size -> "${g.label}: semua"
            else -> "${g.label}: " + punya.joinToString(", ") { it.description.replaceFirstChar { c -> c.lowercase() } }
        }
    }
    // Groups with no permissions at all are listed neither as open nor as closed.
    val tanpa = catalog.filter { g -> g.permissions.isNotEmpty() && g.permissions.none { it.name in granted } }.map { it.label }
    // With nothing granted in any non-empty group, the sentence is the no-permission one rather
    // than a list of every label. When every non-empty group has at least one grant, it is null.
    val tidak = when {
        tanpa.isEmpty() -> null
        bisa.isEmpty() -> "Belum punya izin apa pun"
        else -> "Tidak membuka " + tanpa.joinToString(", ")
    }
    return bisa to tidak
}

/**
 * Mengelompokkan katalog izin per area menu, mengikuti kelompok di layar "Lainnya"; Transaksi dan
 * Laporan jadi area pertama, bagian yang tidak cocok dengan menu mana pun masuk "Lainnya".
 */
internal fun areasOf(catalog: List<PermissionGroup>): List<PermissionArea> {
    // The combined Transactions and Reports area comes before Dest.SECTIONS, so it claims its
    // groups first.
    val kelompok = listOf("Transaksi & laporan" to listOf(Dest.Transactions, Dest.Reports)) + Dest.SECTIONS
    // Nama bagian diambil dari awalan izinnya (mis. "budgets.view" → "budgets").
    fun kunci(g: PermissionGroup) = g.permissions.firstOrNull()?.name?.substringBefore('.') ?: g.module
    // Holds groups already assigned, so each group lands only in the first area that matches it.
    val terpakai = mutableSetOf<PermissionGroup>()
    val areas = kelompok.mapNotNull { (label, menus) ->
        val prefixes = menus.mapNotNull { it.permission?.substringBefore('.') }.toSet()
        // A group matches when either its permission prefix or its module name is one of the
        // area's prefixes.
        val modules = catalog.filter { it !in terpakai && (kunci(it) in prefixes || it.module in prefixes) }
        terpakai += modules
        // Areas that matched no group are dropped.
        if (modules.isEmpty()) null else PermissionArea(label, modules)
    }
    val sisa = catalog.filter { it !in terpakai }
    // "Lainnya" is appended only when some groups matched no area.
    return if (sisa.isEmpty()) areas else areas + PermissionArea("Lainnya", sisa)
}

/**
 * Satu bagian izin: nama bagian (ketuk untuk artinya) lalu satu kotak centang per izin. Peran
 * terlindungi selalu tercentang; izin yang tidak bisa diberikan tidak bisa diubah.
 */
@Composable
internal fun ModuleRow(
    module: PermissionGroup,
    isProtected: Boolean,
    readOnly: Boolean,
    set: Set<String>,
    canGrant: (String) -> Boolean,
    onInfo: () -> Unit,
    onToggle: (name: String, value: Boolean) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // Tapping the header row calls onInfo. The icon has no content description because the row
        // carries the click label.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClickLabel = "Arti ${module.label}", onClick = onInfo)
                .heightIn(min = 40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(module.label, style = MaterialTheme.typography.titleSmall, color = Kp.colors.ink, modifier = Modifier.weight(1f))
            Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(18.dp), tint = Kp.colors.muted)
        }
        module.permissions.forEach { p ->
            val checked = isProtected || p.name in set
            // A box can change only when the form is editable, the role is not protected and
            // canGrant allows that permission.
            val enabled = !readOnly && !isProtected && canGrant(p.name)
            // The whole row is the toggle target with checkbox semantics. The Checkbox has a null
            // onCheckedChange, so each tap is handled once, by the row.
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(value = checked, enabled = enabled, role = Role.Checkbox) { onToggle(p.name, it) }
                    .heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = checked,
                    onCheckedChange = null,
                    enabled = enabled,
                    colors = CheckboxDefaults.colors(checkedColor = Kp.colors.accent, checkmarkColor = Kp.colors.onAccent),
                )
                Spacer(Modifier.width(8.dp))
                // The text is muted only when the box is both disabled and unticked.
                Text(
                    p.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (enabled || checked) Kp.colors.ink else Kp.colors.muted,
                )
            }
        }
    }
}

/** Gaya teks label field untuk isi [content]. */
@Composable
internal fun CompositionLocalText(content: @Composable () -> Unit) {
    // Everything in content inherits the labelLarge style and ink color unless it sets its own.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.labelLarge,
        LocalContentColor provides Kp.colors.ink,
        content = content,
    )
}

/** Label field dengan tanda wajib. */
@Composable
internal fun FieldLabel(text: String, required: Boolean = false) {
    Text(fieldLabel(text, required))
}

/** Deretan chip yang turun ke baris berikut bila tidak muat. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ChipFlow(content: @Composable FlowRowScope.() -> Unit) {
    // Items get 8 dp gaps both between chips in a row and between wrapped rows.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
