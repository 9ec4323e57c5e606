/*
 * Shows the categories screen: expense categories grouped by pos, income categories, and the
 * sheets and forms that act on them. Data comes from a loader that reloads when ctx.version
 * changes, and is drawn by CategoriesBody, which gets the saveable states that open each overlay.
 * The overlays are drawn after the scaffold inside one Box, each driven by its own state: the
 * selected category id, the group for a new category, the new-pos flag and the template-set flag.
 * Every finished action goes through selesai, which fires the data-changed signal before ctx.done.
 * The rest are display helpers for empty states, group cards and category lines, plus urut, which
 * puts active categories first and then sorts by name.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.CategoryPayload
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.TemplatePayload
import id.nordeto.keuangan.data.TemplateResult
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.LocalDataChanged
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.TransactionFilter
import id.nordeto.keuangan.ui.act
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.ConfirmDialog
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.rememberConfirm
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.forms.CategoryForm
import id.nordeto.keuangan.ui.forms.GroupCreateSheet
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.groupColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pos & kategori: kategori pengeluaran per pos dan kategori pemasukan, dengan aksi per kategori. */
@Composable
fun CategoriesScreen(ctx: ScreenContext) {
    // The key is ctx.version, so a version bump reruns loadCategories through the repository.
    val loader = rememberLoader(refresh = ctx.version) {
        ctx.container.repository.call { loadCategories() }
    }
    // The tab starts as "out" and is read by the header's Tambah pill, so a new category takes the
    // kind of the tab in view.
    val view = rememberSaveable { mutableStateOf("out") }
    // Holds the id of the category whose sheet is open, with null meaning no sheet; the id is
    // matched again against fresh data further down.
    val aksi = rememberSaveable { mutableStateOf<Int?>(null) }
    // Holds the id of the group the new-category form should start in; null keeps the form closed.
    val baruDiPos = rememberSaveable { mutableStateOf<Int?>(null) }
    val posBaru = rememberSaveable { mutableStateOf(false) }
    val sets = rememberSaveable { mutableStateOf(false) }
    // manage gates editing, toggling, deleting and the Tambah pill; canUseSets gates the
    // template-set buttons.
    val manage = ctx.canWrite(CATEGORIES_MANAGE)
    val canUseSets = ctx.canWrite(TEMPLATE_PERMISSION)
    // Seeing a category's transactions is checked with the user's view permission, separately from
    // manage.
    val lihatTransaksi = ctx.user.can("transactions.view")
    // A null category in EditCategory means a new one of the given kind.
    val buatKategori: (String) -> Unit = { kind -> ctx.openForm(FormRequest.EditCategory(null, kind)) }
    // Pos dan kategori juga jadi data rujukan shell (nama pos di transaksi dan laporan).
    val dataChanged = LocalDataChanged.current
    // Aksi dari lembar kategori berjalan di sini: lembarnya sudah tertutup sebelum jawabannya tiba.
    val scope = rememberCoroutineScope()
    // dataChanged runs before ctx.done, so the shell's reference data is refreshed for every
    // finished action.
    val selesai: (String) -> Unit = { text ->
        dataChanged()
        ctx.done(text)
    }

    // The Box lets the sheets and forms below draw over the scaffold.
    Box(Modifier.fillMaxSize()) {
        ScreenScaffold(
            "Pos & kategori",
            ctx,
            actions = {
                if (manage) KwHeaderPill("Tambah", { buatKategori(view.value) }, true)
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // The body receives the loaded data together with the shared states, so taps
                // inside it can open the overlays below.
                AsyncContent(loader) { data ->
                    CategoriesBody(
                        data, manage, canUseSets, loader, ctx, view, aksi, baruDiPos, posBaru,
                        buatKategori, sets, lihatTransaksi,
                    )
                }
            }
        }

        // Read outside AsyncContent; while there is no data, none of the data-based overlays are
        // drawn.
        val data = loader.value
        // The category is looked up by id in the current data, so if a reload no longer has it the
        // sheet stays hidden even though aksi keeps its value.
        val category = data?.categories?.firstOrNull { it.id == aksi.value }
        if (category != null && data != null) {
            // The group is null for an uncategorised category or one whose groupId matches no
            // group; dismissing the sheet clears aksi.
            CategorySheet(category, data.groups.firstOrNull { it.id == category.groupId }, ctx, manage, lihatTransaksi, selesai, scope) {
                aksi.value = null
            }
        }
        // usedColors counts the groups that already have a colour set.
        if (posBaru.value && data != null) {
            GroupCreateSheet(
                ctx.container,
                usedColors = data.groups.count { it.color != null },
                onDone = { posBaru.value = false; selesai(it) },
                onDismiss = { posBaru.value = false },
            )
        }
        // The template sheet needs no loaded data, so it opens even before the first load.
        if (sets.value) TemplateSheet(ctx) { sets.value = false }
        // The form creates an "out" category starting in the chosen group; done and dismiss both
        // clear baruDiPos to close it.
        baruDiPos.value?.let { groupId ->
            CategoryForm(
                ctx.container, null, "out",
                onDone = { baruDiPos.value = null; selesai(it) },
                onDismiss = { baruDiPos.value = null },
                initialGroupId = groupId,
            )
        }
    }
}

private const val CATEGORIES_MANAGE = "categories.manage"

/** Aksi satu kategori: ubah, nonaktifkan/aktifkan, lihat transaksinya, hapus. */
@Composable
private fun CategorySheet(
    category: Category,
    group: Group?,
    ctx: ScreenContext,
    manage: Boolean,
    lihatTransaksi: Boolean,
    selesai: (String) -> Unit,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // The confirm state is drawn by ConfirmDialog after the sheet content.
    val confirm = rememberConfirm()
    // Only kind "out" is an expense; any other kind is labelled Pemasukan.
    val keluar = category.kind == "out"
    KpSheet(category.name, onDismiss) {
        // Parts that do not apply are dropped, so an active expense in pos Dapur reads
        // "Pengeluaran · pos Dapur".
        Text(
            listOfNotNull(
                if (keluar) "Pengeluaran" else "Pemasukan",
                group?.name?.let { "pos $it" },
                if (category.isActive) null else "nonaktif",
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
        if (manage) {
            CategoryEditRow(keluar) {
                // The sheet is closed before the edit form opens.
                onDismiss()
                ctx.openForm(FormRequest.EditCategory(category, category.kind))
            }
            HorizontalDivider(color = Kp.colors.line)
            CategoryToggleRow(category) {
                onDismiss()
                // The payload keeps name, kind and group and only flips the active flag; the
                // message is chosen from the new state before the request runs.
                val aktif = !category.isActive
                ctx.act(scope, if (aktif) "Kategori ${category.name} aktif lagi." else "Kategori ${category.name} dinonaktifkan.") {
                    updateCategoryAction(category, CategoryPayload(category.name, category.kind, category.groupId, aktif))
                }
            }
            HorizontalDivider(color = Kp.colors.line)
        }
        // This row depends only on the view permission, so a user without manage can still see it.
        if (lihatTransaksi) {
            CategoryTransactionsRow(category.transactionsCount) {
                onDismiss()
                ctx.showTransactions(TransactionFilter(categoryId = category.id, label = category.name))
            }
        }
        if (manage) {
            HorizontalDivider(color = Kp.colors.line)
            // Deleting needs a confirmation marked as dangerous; the sheet closes only once it is
            // confirmed.
            CategoryDeleteRow(category.transactionsCount) {
                confirm.ask(
                    "Hapus ${category.name}?",
                    "Kategori ini dihapus permanen. Hanya bisa selama belum dipakai transaksi.",
                    confirmLabel = "Hapus",
                    danger = true,
                ) {
                    onDismiss()
                    // In read-only mode the user gets a notice and no delete request is sent.
                    if (ctx.readOnly) ctx.notify("Langganan berakhir — data hanya bisa dibaca.")
                    else scope.launchDelete(ctx, category, selesai)
                }
            }
        }
    }
    ConfirmDialog(confirm)
}

/**
 * Runs in the screen's scope; success reports through selesai, and failure shows the error message
 * or a fallback text.
 */
private fun CoroutineScope.launchDelete(ctx: ScreenContext, category: Category, selesai: (String) -> Unit) {
    launch {
        ctx.container.repository.call { deleteCategoryAction(category) }
            .onSuccess { selesai("Kategori ${category.name} dihapus.") }
            .onFailure { ctx.notify(it.message ?: "Kategori ${category.name} belum terhapus. Coba lagi.") }
    }
}

/** Layar kosong penuh: belum ada pos maupun kategori. */
@Composable
internal fun CategoriesEmpty(manage: Boolean, canUseSets: Boolean, onAdd: () -> Unit, onUseSets: () -> Unit) {
    // The full empty screen shows only the buttons the user's permissions allow, so with neither
    // permission it is text alone.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Category, contentDescription = null, tint = Kp.colors.muted, modifier = Modifier.size(40.dp))
        Text("Belum ada kategori", style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
        Text(
            "Kategori dipakai saat mencatat, mis. Makan, Listrik, Gaji. Pos mengelompokkan kategori pengeluaran di grafik Laporan.",
            style = MaterialTheme.typography.bodyMedium,
            color = Kp.colors.muted,
        )
        // Here the template set is the filled button and adding is outlined, the reverse of
        // KindEmpty.
        if (canUseSets) KpButton(onClick = onUseSets, modifier = Modifier.fillMaxWidth()) { Text("Pakai set siap pakai") }
        if (manage) KpOutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("Tambah kategori") }
    }
}

/** Penjelasan singkat di atas tab pengeluaran. */
@Composable
internal fun OutExplanation() {
    Text(
        "Kategori pengeluaran dikelompokkan per pos. Ketuk kategori untuk mengubah atau melihat transaksinya.",
        style = MaterialTheme.typography.bodySmall,
        color = Kp.colors.muted,
    )
}

/** Penjelasan singkat di atas tab pemasukan. */
@Composable
internal fun InExplanation() {
    Text(
        "Kategori pemasukan tidak memakai pos. Ketuk kategori untuk mengubah atau melihat transaksinya.",
        style = MaterialTheme.typography.bodySmall,
        color = Kp.colors.muted,
    )
}

/** Tab pemasukan yang masih kosong. */
@Composable
internal fun EmptyIn(manage: Boolean, canUseSets: Boolean, buatKategori: (String) -> Unit, setsState: MutableState<Boolean>) {
    // The income tab's add button opens a new category of kind "in", and the set button opens the
    // template sheet through setsState.
    KindEmpty(
        incomeView = true,
        manage = manage,
        canUseSets = canUseSets,
        onAdd = { buatKategori("in") },
        onUseSets = { setsState.value = true },
    )
}

/** Tab yang belum punya kategori: ajakan menambah atau memakai set siap pakai. */
@Composable
internal fun KindEmpty(incomeView: Boolean, manage: Boolean, canUseSets: Boolean, onAdd: () -> Unit, onUseSets: () -> Unit) {
    SoftCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                if (incomeView) "Belum ada kategori pemasukan" else "Belum ada kategori pengeluaran",
                style = MaterialTheme.typography.titleMedium,
                color = Kp.colors.ink,
            )
            Text(
                if (incomeView) "Mis. Gaji, Usaha sampingan, Hadiah." else "Mis. Makan, Listrik, Sekolah anak.",
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
            )
            // Adding is the filled button here and the template set is outlined.
            if (manage) KpButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("Tambah kategori") }
            if (canUseSets) KpOutlinedButton(onClick = onUseSets, modifier = Modifier.fillMaxWidth()) { Text("Pakai set siap pakai") }
        }
    }
}

/** Tombol menambah pos baru di bawah daftar pos. */
@Composable
internal fun AddPosition(data: CategoriesData, posBaru: MutableState<Boolean>) {
    KpOutlinedButton(onClick = { posBaru.value = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        // The label becomes "Buat pos pertama" when there are no groups yet.
        Text(if (data.groups.isEmpty()) "  Buat pos pertama" else "  Tambah pos")
    }
}

/** Kartu kategori pemasukan. */
@Composable
internal fun InCategories(rows: List<Category>, onCategory: ((Category) -> Unit)?) {
    SoftCard(Modifier.fillMaxWidth()) {
        // A null onCategory makes every line not clickable.
        CategoryLines(rows, onCategory)
    }
}

/** Kartu satu pos: nama, keterangan, kategorinya, lalu ubah pos dan tambah kategori. */
@Composable
internal fun GroupCard(
    group: Group,
    rows: List<Category>,
    manage: Boolean,
    onEditGroup: () -> Unit,
    onAddCategory: () -> Unit,
    onCategory: ((Category) -> Unit)?,
) {
    SoftCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The dot's colour comes from the group's colour value.
            Box(Modifier.size(12.dp).clip(CircleShape).background(Kp.colors.groupColor(group.color)))
            Column(Modifier.weight(1f)) {
                // The if-expression is the right operand of +, so an inactive group named Dapur
                // reads "Dapur (nonaktif)".
                Text(
                    group.name + if (group.isActive) "" else " (nonaktif)",
                    style = MaterialTheme.typography.titleMedium,
                    color = Kp.colors.ink,
                )
                // The description shows only when it is non-null and not blank.
                group.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                }
            }
            if (manage) {
                // The button has only an icon, so the content description carries the group name
                // for screen readers.
                KpOutlinedButton(onClick = onEditGroup, compact = true) {
                    Icon(Icons.Outlined.Edit, contentDescription = "Ubah pos ${group.name}", modifier = Modifier.size(18.dp))
                }
            }
        }
        // A group with no categories gets a short hint instead of an empty list.
        if (rows.isEmpty()) {
            Text(
                "Belum ada kategori di pos ini.",
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        } else {
            CategoryLines(rows, onCategory)
        }
        // New categories can be added only to active groups, and only with manage.
        if (manage && group.isActive) AddCategoryLine(onAddCategory)
    }
}

/** Kartu kategori pengeluaran yang belum masuk pos mana pun. */
@Composable
internal fun UngroupedCard(
    rows: List<Category>,
    hasGroups: Boolean,
    manage: Boolean,
    onAddCategory: () -> Unit,
    onCategory: ((Category) -> Unit)?,
) {
    SoftCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp)) {
            Text("Tanpa pos", style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
            // The hint changes with hasGroups: with groups it points to Ubah, without them it
            // suggests making a pos.
            Text(
                if (hasGroups) "Beri pos lewat Ubah supaya ikut terkelompok di Laporan." else "Buat pos untuk mengelompokkan kategori di Laporan.",
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
            )
        }
        // With an empty list the card shows only its header and the add line.
        CategoryLines(rows, onCategory)
        // Unlike GroupCard, there is no active check here: anyone with manage gets the add line.
        if (manage) AddCategoryLine(onAddCategory)
    }
}

@Composable
private fun CategoryLines(rows: List<Category>, onCategory: ((Category) -> Unit)?) {
    Column(Modifier.padding(vertical = 4.dp)) {
        // A divider goes before every row except the first, so n rows get n - 1 dividers.
        rows.forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Kp.colors.line)
            Row(
                Modifier
                    .fillMaxWidth()
                    .then(if (onCategory != null) Modifier.clickable { onCategory(c) } else Modifier)
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    c.name,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (c.isActive) Kp.colors.ink else Kp.colors.muted,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Inactive shows "nonaktif", active with uses shows a count such as "3 transaksi",
                // and active with none shows nothing.
                Text(
                    if (!c.isActive) "nonaktif" else if (c.transactionsCount > 0) "${c.transactionsCount} transaksi" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                )
            }
        }
    }
}

@Composable
private fun AddCategoryLine(onAdd: () -> Unit) {
    // The whole row is the tap target, at least 48 dp tall.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onAdd).heightIn(min = 48.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = Kp.colors.ink)
        Text("Tambah kategori", style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink)
    }
}

/** Urutan tampil kategori: yang aktif dulu, lalu menurut nama (A–Z). */
internal fun urut(list: List<Category>): List<Category> =
    list.sortedWith(compareByDescending<Category> { it.isActive }.thenBy { it.name.lowercase() })

/**
 * On the JVM the extension and the plain urut would share one signature, so this name keeps them
 * apart; both sort active first, then by lowercase name, so [zeta active, Beta inactive, alpha
 * active] becomes alpha, zeta, Beta.
 */
@JvmName("urutExt")
internal fun List<Category>.urut(): List<Category> = urut(this)

/** Menambahkan satu set siap pakai. */
internal suspend fun KeuanganApi.applyTemplateSetAction(set: TemplateSet): TemplateResult =
    applyTemplate(TemplatePayload(set.key)).data
