/*
 * Compose forms that create, edit and delete pos (groups) and categories through
 * `container.repository`. Each form keeps its fields in saveable state and checks locally that the
 * name is not blank. It then builds a payload and runs the repository call in a coroutine, with
 * `busy` set to true for the whole call. On success a message goes to `onDone`; on failure
 * `errors.fromServer` receives the error, and whatever ends up in `errors.general` is passed to
 * the form host or shown above the button. `CategoryForm` waits for group options from
 * `rememberLoader` before it renders its fields through `FormData`.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.CategoryPayload
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.data.GroupPayload
import id.nordeto.keuangan.ui.components.ConfirmDialog
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.components.rememberConfirm
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.screens.KasActionRow
import id.nordeto.keuangan.ui.screens.KasNada
import id.nordeto.keuangan.ui.theme.GROUP_COLORS
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.groupColor

import kotlinx.coroutines.launch

/** Teks bantuan kecil di bawah field; merah kalau [error]. */
@Composable
internal fun Hint(text: String, error: Boolean = false) {
    // The colour follows `error`: the `bad` theme colour for problems, the `muted` colour for
    // ordinary guidance.
    Text(
        text,
        color = if (error) Kp.colors.bad else Kp.colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * With `group` null the form adds a new pos. Otherwise it edits that pos and adds a read-only
 * colour row, an active switch and a delete row that depends on how many categories the pos holds.
 */
@Composable
fun GroupForm(
    container: AppContainer,
    group: Group?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Initial values come from `group` only when the state is first created, and
    // `rememberSaveable` keeps user edits across configuration changes.
    var name by rememberSaveable { mutableStateOf(group?.name.orEmpty()) }
    var description by rememberSaveable { mutableStateOf(group?.description.orEmpty()) }
    // A new pos starts active, and the switch is shown only in edit mode, so adding always sends
    // `isActive = true`.
    var active by rememberSaveable { mutableStateOf(group?.isActive ?: true) }
    // `busy` uses plain `remember`, so it starts again at false if the composable is recreated.
    var busy by remember { mutableStateOf(false) }
    // These keys are the same field names used by the `reject`, `touch` and `of` calls below.
    val errors = rememberFieldErrors("name", "description", "is_active")
    val scope = rememberCoroutineScope()
    val confirm = rememberConfirm()

    // Old errors are cleared first so they don't stay on screen after a new attempt. A blank name
    // stops here with a field error and no network call.
    fun submit() {
        errors.clear()
        if (name.isBlank()) {
            errors.reject("name", "Isi nama posnya.")
            return
        }
        // The name is trimmed, and a description that is empty after trimming is sent as null; for
        // example "  " becomes null.
        val payload = GroupPayload(
            name = name.trim(),
            description = description.trim().ifEmpty { null },
            isActive = active,
        )
        // `busy` is set before the launch and handed to `FormHost`. It goes back to false after
        // the success or failure handler has run.
        busy = true
        scope.launch {
            container.repository.call { saveGroup(group, payload) }
                .onSuccess { onDone("${if (group == null) "Pos " else "Perubahan pos "}${it.name} tersimpan.") }
                .onFailure { errors.fromServer(it) }
            busy = false
        }
    }

    // The title and submit label switch between add and edit mode, and the subtitle shows the
    // pos's stored name, which is null when adding.
    FormHost(
        title = if (group == null) "Tambah pos" else "Ubah pos",
        onDismiss = onDismiss,
        onSubmit = { submit() },
        busy = busy,
        error = errors.general,
        subtitle = group?.name,
        submitLabel = if (group == null) "Simpan pos" else "Simpan perubahan",
    ) {
        TextInput(
            label = "Nama pos",
            value = name,
            onChange = { name = it; errors.touch("name") },
            placeholder = "mis. Kebutuhan harian",
            error = errors.of("name"),
            maxLength = 40,
        )
        // The hint and the description field share one column so they sit 6dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextInput(
                label = "Keterangan",
                value = description,
                onChange = { description = it; errors.touch("description") },
                placeholder = "mis. Makan, belanja dapur, kebutuhan rumah",
                error = errors.of("description"),
                singleLine = false,
                maxLength = 120,
            )
            // The hint is hidden while the description has an error, so only one message appears
            // under the field.
            if (errors.of("description") == null) {
                Hint("Tampil di bawah nama pos. Maks. 120 huruf.")
            }
        }
        if (group != null) {
            // Warna pos hanya ditampilkan; tidak bisa diubah dari form ini.
            GroupColorRow(group.color)
            Column {
                HorizontalDivider(color = Kp.colors.line)
                // Turning the switch off stores `active = false`, and that value goes into the
                // payload on the next submit.
                SwitchRow("Aktif", "Nonaktif = tidak bisa dipilih untuk kategori baru.", active) {
                    active = it; errors.touch("is_active")
                }
                HorizontalDivider(color = Kp.colors.line)
                // Pos hanya bisa dihapus kalau sudah tidak berisi kategori.
                if (group.categoriesCount > 0) {
                    // This row has no `onClick` and uses the `Mati` tone, so it only tells the
                    // user why deleting is blocked. For example, it shows "Pos ini masih punya 3
                    // kategori." when three categories remain.
                    KasActionRow(
                        icon = Icons.Outlined.DeleteOutline,
                        title = "Hapus tidak tersedia",
                        description =
                            "Pos ini masih punya ${group.categoriesCount} kategori. " +
                                "Pindahkan atau hapus kategorinya dulu.",
                        nada = KasNada.Mati,
                    )
                } else {
                    // Deleting goes through a confirm dialog first. Only the confirm callback sets
                    // `busy` and calls `deleteGroup` with the pos id.
                    KasActionRow(
                        icon = Icons.Outlined.DeleteOutline,
                        title = "Hapus pos",
                        description =
                            "Belum berisi kategori, jadi bisa dihapus. " +
                                "Slot warnanya bebas lagi.",
                        nada = KasNada.Bahaya,
                        onClick = {
                            confirm.ask(
                                title = "Hapus pos ${group.name}?",
                                text = "Pos ini dihapus permanen. Kategori tidak ikut " +
                                    "terhapus karena pos ini kosong.",
                                confirmLabel = "Hapus",
                                danger = true,
                            ) {
                                busy = true
                                scope.launch {
                                    // The success message uses the captured `group.name`, because
                                    // the delete call gives back no pos to read it from.
                                    container.repository.call { deleteGroup(group.id) }
                                        .onSuccess { onDone("Pos ${group.name} dihapus.") }
                                        .onFailure { errors.fromServer(it) }
                                    busy = false
                                }
                            }
                        },
                    )
                }
            }
        } else {
            // In add mode the colour row cannot be shown yet, so this hint explains how colours
            // are assigned.
            Hint(
                "5 pos pertama mendapat warna grafik sendiri; pos berikutnya " +
                    "berwarna abu. Warna pos tetap sejak dibuat.",
            )
        }
        // This renders whatever question `confirm.ask` has queued, so the delete confirmation
        // shows inside the form.
        ConfirmDialog(confirm)
    }
}

/** Baris warna pos; hanya untuk dibaca. */
@Composable
private fun GroupColorRow(slot: Int?) {
    // A null `slot` means the pos has no chart colour. Both the swatch and the texts then switch
    // to the grey version.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The 14dp swatch takes its colour from `groupColor(slot)`, the same lookup used elsewhere
        // for a pos's chart colour.
        Box(
            modifier = Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Kp.colors.groupColor(slot)),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = when (slot) {
                    null -> "Abu-abu di grafik"
                    else -> "Warna di grafik"
                },
                style = MaterialTheme.typography.titleMedium,
                color = Kp.colors.ink,
            )
            Hint(
                if (slot == null) {
                    "Lima warna grafik sudah terpakai saat pos ini dibuat. " +
                        "Warna pos tetap sejak dibuat."
                } else {
                    "Dipilih otomatis dan tetap sejak pos dibuat."
                },
            )
        }
    }
}

/** Sheet singkat untuk menambah pos baru. */
@Composable
fun GroupCreateSheet(
    container: AppContainer,
    usedColors: Int,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike `GroupForm`, this sheet only creates pos. Its fields start empty and it has no active
    // switch.
    var name by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val errors = rememberFieldErrors("name", "description")
    val scope = rememberCoroutineScope()

    fun submit() {
        errors.clear()
        if (name.isBlank()) {
            errors.reject("name", "Isi nama posnya.")
            return
        }
        busy = true
        scope.launch {
            // `GroupPayload` is built from positional arguments here. The description becomes null
            // only when it is exactly empty, and `.data` of the create result supplies the name
            // for the success message.
            container.repository
                .call { createGroup(GroupPayload(name, description.ifEmpty { null })).data }
                .onSuccess { onDone("Pos ${it.name} tersimpan.") }
                .onFailure { errors.fromServer(it) }
            busy = false
        }
    }

    // Sheet tidak bisa ditutup selama menyimpan.
    KpSheet(title = "Tambah pos", onDismiss = { if (!busy) onDismiss() }) {
        Hint(
            "Pos mengelompokkan kategori pengeluaran di grafik Laporan. Tidak wajib.",
        )
        Spacer(Modifier.height(8.dp))
        TextInput(
            label = "Nama pos",
            value = name,
            onChange = { name = it; errors.touch("name") },
            placeholder = "mis. Kebutuhan harian",
            error = errors.of("name"),
            maxLength = 40,
        )
        Spacer(Modifier.height(8.dp))
        TextInput(
            label = "Keterangan",
            value = description,
            onChange = { description = it; errors.touch("description") },
            placeholder = "mis. Makan, belanja dapur",
            error = errors.of("description"),
            singleLine = false,
            maxLength = 120,
        )
        if (errors.of("description") == null) {
            Hint("Tampil di bawah nama pos.")
        }
        // Once `usedColors` reaches `GROUP_COLORS`, a notice warns that the new pos will be grey
        // in the chart.
        if (usedColors >= GROUP_COLORS) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Kp.colors.sunken)
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The swatch uses `groupColor(null)`, the same grey that `GroupColorRow` shows for
                // a pos without a slot.
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Kp.colors.groupColor(null)),
                )
                Text(
                    text = "Lima warna grafik sudah dipakai, jadi pos ini tampil abu-abu " +
                        "di grafik. Warna pos tetap sejak dibuat.",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.ink,
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        FormErrorText(errors.general)
        // The button is disabled while saving and shows `ButtonSpinner` in place of its label.
        KpButton(
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            if (busy) {
                ButtonSpinner()
            } else {
                Text("Simpan pos")
            }
        }
    }
}

/**
 * Tambah/edit kategori.
 *
 * category = null → mode Tambah (kind dari [initialKind]).
 */
@Composable
fun CategoryForm(
    container: AppContainer,
    category: Category?,
    initialKind: String,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
    /** Pos awal kalau kategori belum punya pos. */
    initialGroupId: Int? = null,
) {
    // The loader fetches group options and is keyed by the category id. Every new category shares
    // key 0, and editing a different category loads again.
    val loader = rememberLoader(category?.id ?: 0) {
        container.repository.call { loadGroupOptions() }
    }

    // Each field is kept as a `MutableState` object so it can be passed to `CategoryFormContent`,
    // which writes it. The local `by` delegates only read the values.
    val kindState = rememberSaveable { mutableStateOf(category?.kind ?: initialKind) }
    val kind by kindState
    val nameState = rememberSaveable { mutableStateOf(category?.name.orEmpty()) }
    val name by nameState
    // An existing category keeps its own `groupId`. A new one starts with `initialGroupId`, which
    // may be null.
    val groupIdState = rememberSaveable { mutableStateOf(category?.groupId ?: initialGroupId) }
    val groupId by groupIdState
    val activeState = rememberSaveable { mutableStateOf(category?.isActive ?: true) }
    val active by activeState
    var busy by remember { mutableStateOf(false) }
    val errors = rememberFieldErrors("kind", "name", "group_id", "is_active")
    val scope = rememberCoroutineScope()

    // Tipe kategori dikunci kalau kategori sudah dipakai transaksi.
    val used = category?.transactionsCount ?: 0
    // The kind is locked only when the category already has transactions. For example, 12
    // transactions lock it, while a new category counts 0 and stays editable.
    val kindLocked = used > 0

    fun submit() {
        errors.clear()
        if (name.isBlank()) {
            errors.reject("name", "Isi nama kategorinya.")
            return
        }
        // The group is sent only for kind "out". A category of any other kind sends a null
        // `groupId`, even if a group was selected earlier.
        val payload = CategoryPayload(
            name = name.trim(),
            kind = kind,
            groupId = if (kind == "out") groupId else null,
            isActive = active,
        )
        busy = true
        scope.launch {
            container.repository.call { saveCategory(category, payload) }
                .onSuccess { onDone("${if (category == null) "Kategori " else "Perubahan kategori "}${it.name} tersimpan.") }
                .onFailure { errors.fromServer(it) }
            busy = false
        }
    }

    // `submitEnabled` stays false until the loader has a value, so the form cannot be submitted
    // before the group options arrive.
    FormHost(
        title = if (category == null) "Tambah kategori" else "Ubah kategori",
        onDismiss = onDismiss,
        onSubmit = { submit() },
        busy = busy,
        error = errors.general,
        subtitle = category?.name,
        submitLabel = if (category == null) "Simpan kategori" else "Simpan perubahan",
        submitEnabled = loader.value != null,
    ) {
        // `FormData` shows the content only once `loader` has results and passes the loaded groups
        // in as `groups`.
        FormData(loader) { groups ->
            CategoryFormContent(kindLocked, used, category, kindState, errors, nameState, groupIdState, activeState, groups)
        }
    }
}
