/*
 * Shows the household settings screen: it loads the settings through the repository, shows the
 * family identity and the ready-made pos and category sets, and can lay an identity edit form over
 * the page. SettingsScreen owns the loader and the editing flag. SettingsContent draws the loaded
 * data and runs the confirmation sheet for adding a set. IdentityForm edits the name and address
 * and saves them through the repository. When ctx.readOnly is set, the buttons for editing the
 * identity and adding a set are disabled.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Settings
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.LocalReference
import id.nordeto.keuangan.ui.ReadOnlyNote
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.forms.OrgConfirmSheet
import id.nordeto.keuangan.ui.forms.OrgField
import id.nordeto.keuangan.ui.forms.OrgMainButton
import id.nordeto.keuangan.ui.forms.OrgRow
import id.nordeto.keuangan.ui.forms.OrgSectionTitle
import id.nordeto.keuangan.ui.forms.OrgSmallButton
import id.nordeto.keuangan.ui.forms.OrgSoftCard
import id.nordeto.keuangan.ui.forms.rememberFieldErrors
import id.nordeto.keuangan.ui.theme.Kp
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(ctx: ScreenContext) {
    // The loader is remembered against ctx.version, and loadSettings runs inside repository.call
    // with that lambda's receiver passed along.
    val loader = rememberLoader(ctx.version) { ctx.container.repository.call { loadSettings(this) } }
    // rememberSaveable keeps the edit form open across configuration changes and restored instance
    // state, not only across recompositions.
    var editing by rememberSaveable { mutableStateOf(false) }
    val organization = LocalReference.current.organization
    Box(Modifier.fillMaxSize()) {
        // The subtitle uses the loaded family name unless the settings are still loading or the
        // name is blank; a name of "  " falls back to the organization from LocalReference.
        ScreenScaffold(
            title = "Pengaturan",
            ctx = ctx,
            subtitle = loader.value?.name?.takeIf { it.isNotBlank() } ?: organization,
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
                AsyncContent(loader) { settings ->
                    SettingsContent(settings, ctx, onEdit = { editing = true })
                }
            }
        }
        val current = loader.value
        // The form also needs loaded settings, so an editing flag restored before loading finishes
        // waits until the loader has a value before the form opens.
        if (editing && current != null) {
            // The form is placed in the outer Box after the scaffold, so it is drawn on top of the
            // whole screen rather than inside the padded content.
            IdentityForm(current, ctx, onClose = { editing = false })
        }
    }
}

@Composable
internal fun SettingsContent(
    settings: id.nordeto.keuangan.data.Settings,
    ctx: ScreenContext,
    onEdit: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Holds the set whose confirmation sheet is open, and null when no sheet is shown; plain
    // remember means an open sheet is not restored after recreation.
    var asking by remember { mutableStateOf<TemplateSet?>(null) }
    var applying by remember { mutableStateOf(false) }
    var applyError by remember { mutableStateOf<String?>(null) }
    // The number of pos is taken from the groups in LocalReference, not from the loaded settings.
    val posCount = LocalReference.current.groups.size

    Column(
        modifier = Modifier.widthIn(max = 720.dp).fillMaxSize()
            .verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ReadOnlyNote()

        // Family identity.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OrgSectionTitle("Identitas keluarga")
            OrgSoftCard {
                Text(
                    settings.name.ifBlank { "Keluarga tanpa nama" },
                    style = MaterialTheme.typography.headlineSmall,
                    color = Kp.colors.ink,
                )
                // A null address and a blank one both show the placeholder: ifBlank covers blank
                // text and the elvis covers null, and either case also turns on the muted colour.
                IdentityLine(Icons.Outlined.LocationOn, settings.address?.ifBlank { "Alamat belum diisi" }
                    ?: "Alamat belum diisi", settings.address.isNullOrBlank())
                Text(
                    "Nama tampil di Beranda, menu, dan kepala laporan.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                )
                Spacer(Modifier.height(4.dp))
                // This button only raises onEdit; the form itself is opened by the caller's
                // editing flag.
                OrgMainButton(
                    label = "Ubah identitas",
                    enabled = !ctx.readOnly,
                    fullWidth = true,
                    icon = Icons.Outlined.Edit,
                    onClick = onEdit,
                )
            }
        }

        // Ready-made pos and category sets.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OrgSectionTitle("Set pos & kategori")
            Text(
                "Pilihan saja: menambahkan pos dan kategori siap pakai yang belum ada. " +
                    "Yang sudah Anda punya tidak diubah atau dihapus. Kategori juga bisa " +
                    "dibuat satu per satu saat mencatat.",
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
            )
            // A divider goes before every set except the first, so dividers appear only between
            // rows.
            TEMPLATE_SETS.forEachIndexed { index, set ->
                if (index > 0) HorizontalDivider(color = Kp.colors.line)
                Column(
                    Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    ) {
                        Text(
                            set.label, modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            color = Kp.colors.ink,
                        )
                        OrgSmallButton(
                            label = "Tambahkan",
                            enabled = !ctx.readOnly,
                            onClick = { asking = set; applyError = null },
                        )
                    }
                    Text(
                        set.description, style = MaterialTheme.typography.bodySmall,
                        color = Kp.colors.muted,
                    )
                }
            }
            // The categories row appears only when Dest.Categories is among the context's
            // destinations.
            if (Dest.Categories in ctx.destinations) {
                HorizontalDivider(color = Kp.colors.line)
                OrgRow(
                    icon = Icons.Outlined.Category,
                    title = Dest.Categories.label,
                    hint = if (posCount == 0) "Belum ada pos · buat dan atur pos serta kategori di sana"
                        else "Sekarang ada $posCount pos · 5 pos pertama mendapat warna grafik sendiri",
                    onClick = { ctx.navigate(Dest.Categories) },
                )
            }
        }
    }

    // onFinished closes the sheet only if applyError is still null at that point, so an error
    // reported through onFailure keeps the sheet open with its message. onDismiss is ignored while
    // applying is true, which keeps the sheet up during the request.
    asking?.let { set ->
        OrgConfirmSheet(
            title = "Tambahkan ${set.label}?",
            message = set.description,
            confirmLabel = "Tambahkan pos & kategori",
            details = listOf(
                "Hanya yang belum ada (menurut nama) yang ditambahkan.",
                "Pos dan kategori Anda sekarang tidak diubah atau dihapus.",
                "Sesudahnya kami beri tahu berapa pos dan kategori yang bertambah.",
            ),
            busy = applying,
            error = applyError,
            onConfirm = {
                applying = true
                applyError = null
                ctx.applyTemplateSet(
                    scope = scope, set = set,
                    onFailure = { applyError = it },
                    onFinished = { applying = false; if (applyError == null) asking = null },
                )
            },
            onDismiss = { if (!applying) asking = null },
        )
    }
}

@Composable
private fun IdentityLine(icon: ImageVector, text: String, muted: Boolean = false) {
    androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(
            icon, null,
            modifier = Modifier.padding(top = 1.dp).size(18.dp),
            tint = Kp.colors.muted,
        )
        Text(
            text, modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = if (muted) Kp.colors.muted else Kp.colors.ink,
        )
    }
}

@Composable
private fun IdentityForm(
    initial: id.nordeto.keuangan.data.Settings,
    ctx: ScreenContext,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The State object is kept alongside the delegated name because saveIdentity receives the
    // state holders themselves, not their current strings.
    val nameState = rememberSaveable { mutableStateOf(initial.name) }
    var name by nameState
    // A null address is edited as an empty string.
    val addressState = rememberSaveable { mutableStateOf(initial.address ?: "") }
    var address by addressState
    var busy by remember { mutableStateOf(false) }
    // Error slots are keyed by the same "name" and "address" strings used by reject, touch and of
    // below.
    val errors = rememberFieldErrors("name", "address")

    // Falls back to the household kind when none is set.
    val kind = initial.kind?.takeIf { it.isNotBlank() } ?: "rumah_tangga"

    // On submit, old errors are cleared first, and a blank name is rejected locally before
    // anything is sent or busy is set.
    FormHost(
        title = "Ubah identitas",
        onDismiss = onClose,
        onSubmit = {
            errors.clear()
            if (name.isBlank()) { errors.reject("name", "Isi nama keluarganya."); return@FormHost }
            busy = true
            scope.launch {
                // saveIdentity trims the name and address before sending them.
                val outcome = ctx.container.repository.call { saveIdentity(this, kind, nameState, addressState) }
                // On success the form closes and the confirmation shows the trimmed name; for
                // example, "  Pratama " becomes "Identitas Pratama tersimpan."
                if (outcome.isSuccess) { onClose(); ctx.done("Identitas ${name.trim()} tersimpan.") }
                // On failure the exception is handed to errors.fromServer, and the form stays open
                // to show the result.
                outcome.exceptionOrNull()?.let { errors.fromServer(it) }
                // busy is reset after both outcomes, so a failed save lets the user submit again.
                busy = false
            }
        },
        busy = busy,
        error = errors.general,
        submitLabel = "Simpan identitas",
        submitEnabled = !ctx.readOnly,
    ) {
        // Typing into a field calls touch for that key, and the name is limited to 80 characters.
        OrgField(
            label = "Nama keluarga",
            value = name,
            onValueChange = { name = it; errors.touch("name") },
            required = true,
            placeholder = "mis. Keluarga Pratama",
            error = errors.of("name"),
            helper = "Tampil di Beranda, menu, dan kepala laporan.",
            maxLength = 80,
        )
        // The address is multi-line and limited to 160 characters, matching the helper text.
        OrgField(
            label = "Alamat / keterangan",
            value = address,
            onValueChange = { address = it; errors.touch("address") },
            multiline = true,
            placeholder = "mis. Jl. Melati No. 5, Bandung",
            error = errors.of("address"),
            helper = "Tercetak di kepala laporan. Maksimal 160 karakter.",
            maxLength = 160,
            singleLine = false,
        )
    }
}
