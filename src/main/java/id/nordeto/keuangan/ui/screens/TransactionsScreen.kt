/*
 * Runs the Transaksi tab. Month (kept as text), type, search, filter ids and label live in
 * saveable state, and the month's transactions load through rememberLoader, keyed on those values.
 * A filter handed in through ScreenContext sets the starting values; a later one overwrites them
 * and is then consumed. A second loader fetches account, category and user names, which label the
 * chips and fill FilterSheet; the sheet writes the filter states directly. DetailHost shows
 * TransactionDetailPage for the opened id, and its actions work through ctx.openForm.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.LocalReference
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.DetailHost
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.Option
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.forms.TransactionDraft
import id.nordeto.keuangan.ui.forms.pendingTransactionDraft
import id.nordeto.keuangan.ui.rentangBulan
import id.nordeto.keuangan.ui.tanggalPanjang

import java.time.YearMonth

import kotlinx.coroutines.delay

/**
 * Tab Transaksi: daftar sebulan dengan jenis, pencarian dan filter akun/kategori/pemegang, rincian
 * transaksi, ekspor CSV. Filter dari layar lain datang lewat [ScreenContext.transactionFilter].
 */
@Composable
fun TransactionsScreen(ctx: ScreenContext) {
    val incoming = ctx.transactionFilter
    // incoming only sets the first values; later filters are applied by the LaunchedEffect below.
    // The month is stored as text and parsed further down.
    val monthText = rememberSaveable { mutableStateOf(incoming?.month ?: YearMonth.now().toString()) }
    // opened, askFilter and refreshing use remember, not rememberSaveable, so they reset to their
    // start values after a configuration change, while the filters persist.
    val opened = remember { mutableStateOf<Int?>(null) }
    val type = rememberSaveable { mutableStateOf("") }
    val query = rememberSaveable { mutableStateOf("") }
    val askFilter = remember { mutableStateOf(false) }
    val accountId = rememberSaveable { mutableStateOf(incoming?.accountId) }
    val categoryId = rememberSaveable { mutableStateOf(incoming?.categoryId) }
    val holderId = rememberSaveable { mutableStateOf(incoming?.holderId) }
    val filterLabel = rememberSaveable { mutableStateOf(incoming?.label) }
    val refreshing = remember { mutableStateOf(false) }
    // pulls joins ctx.version in the loader's refresh argument.
    val pulls = remember { mutableIntStateOf(0) }

    // A filter handed over while this screen is already showing replaces the current one.
    LaunchedEffect(incoming) {
        // The effect is keyed on incoming, so it runs once for each new value. The month changes
        // only if one is given, while type, search and the open detail are cleared so the new
        // filter is not narrowed further. consumeTransactionFilter is called last, after every
        // value has been copied.
        if (incoming == null) return@LaunchedEffect
        incoming.month?.let { monthText.value = it }
        accountId.value = incoming.accountId
        categoryId.value = incoming.categoryId
        holderId.value = incoming.holderId
        filterLabel.value = incoming.label
        type.value = ""
        query.value = ""
        opened.value = null
        ctx.consumeTransactionFilter()
    }

    // Unparsable saved text falls back to the current month instead of throwing.
    val month = runCatching { YearMonth.parse(monthText.value) }.getOrElse { YearMonth.now() }
    val (from, to) = rentangBulan(month)
    val loader = rememberLoader(
        from, to, type.value, accountId.value, categoryId.value, holderId.value,
        refresh = ctx.version to pulls.intValue,
    ) {
        // The lambda receives the same values that key the loader, so changing the month, type or
        // any filter id gives a new request.
        ctx.container.repository.call { fetchTransactions(this, from, to, type, accountId, categoryId, holderId) }
    }
    // A pull ends when a new result arrives, or after three seconds when it equals the old one.
    val state = loader.state
    // A one-slot array kept by remember. Writing to it does not trigger recomposition, and it
    // holds the state seen before a pull started.
    val seen = remember { arrayOfNulls<Any>(1) }
    // While not refreshing, seen follows each new state. Setting refreshing restarts the effect.
    // If the state is still the one in seen, it waits three seconds; if a new state object arrives
    // meanwhile, the restart cancels the wait and the !== check ends the pull at once. The check
    // compares identity, so an equal but new object counts as new.
    LaunchedEffect(state, refreshing.value) {
        if (!refreshing.value) {
            seen[0] = state
            return@LaunchedEffect
        }
        if (state !== seen[0]) refreshing.value = false else {
            delay(3_000)
            refreshing.value = false
        }
    }

    // Names for the filter chips and the filter sheet; a part that fails to load stays null.
    val filterOptions = rememberLoader(ctx.version) {
        ctx.container.repository.call {
            FilterOptions(
                runCatching { fetchAccounts(this) }.getOrNull(),
                runCatching { fetchCategories(this) }.getOrNull(),
                runCatching { fetchUserOptions(this) }.getOrNull(),
            )
        }
    }.value
    // Each chip label tries the loaded name first, then the shared filterLabel, then a plain word.
    // For example, accountId 3 with an account 3 named "BCA" gives "Akun: BCA". The keys
    // "account", "category" and "holder" identify the chips.
    val chips = buildList {
        accountId.value?.let { id ->
            add("account" to (filterOptions?.accounts?.firstOrNull { it.id == id }?.name?.let { "Akun: $it" } ?: filterLabel.value ?: "Akun"))
        }
        categoryId.value?.let { id ->
            add("category" to (filterOptions?.categories?.firstOrNull { it.id == id }?.name?.let { "Kategori: $it" } ?: filterLabel.value ?: "Kategori"))
        }
        holderId.value?.let { id ->
            add("holder" to (filterOptions?.users?.firstOrNull { it.id == id }?.name?.let { "Pemegang: $it" } ?: filterLabel.value ?: "Pemegang"))
        }
    }
    // Clears only the sheet filters, the label and the open detail; type and search text stay.
    val clearSheetFilters = {
        accountId.value = null
        categoryId.value = null
        holderId.value = null
        filterLabel.value = null
        opened.value = null
    }
    val context = LocalContext.current

    // The detail looks the id up in the loaded data, so an id missing after a reload shows no
    // page.
    DetailHost(
        opened = opened.value,
        onClose = { opened.value = null },
        detail = { id ->
            loader.value?.data?.firstOrNull { it.id == id }?.let { TransactionDetailPage(it, ctx) }
        },
    ) {
        ScreenScaffold(
            title = "Transaksi",
            ctx = ctx,
            subtitle = filterLabel.value,
            actions = {
                TransactionsExportAction(loader, ctx, context, from, to)
                RecordButton(ctx) { ctx.openForm(FormRequest.NewTransaction()) }
            },
        ) { padding ->
            TransactionsScreenContent(
                padding, refreshing, pulls, ctx, loader, month, monthText, opened, type, query, chips,
                askFilter, accountId, categoryId, holderId, filterLabel, clearSheetFilters,
            )
        }
    }

    if (askFilter.value) {
        // The sheet edits the shared states directly, so each choice changes the loader keys and
        // reloads the list.
        FilterSheet(filterOptions, accountId, categoryId, holderId, onDismiss = { askFilter.value = false })
    }
}

/** Lembar filter: akun, kategori dan pemegang; pilihan langsung berlaku. */
@Composable
private fun FilterSheet(
    options: FilterOptions?,
    accountId: MutableState<Int?>,
    categoryId: MutableState<Int?>,
    holderId: MutableState<Int?>,
    onDismiss: () -> Unit,
) {
    KpSheet(title = "Filter transaksi", onDismiss = onDismiss) {
        // Each field appears only when its list loaded. The null option stands for "no filter".
        options?.accounts?.let { rows ->
            OptionField(
                label = "Akun",
                options = listOf(Option<Int?>(null, "Semua akun")) + rows.map { Option<Int?>(it.id, it.name, trailing = it.owner) },
                selected = accountId.value,
                onSelect = { accountId.value = it },
            )
        }
        // Categories are sorted by kind, then by name ignoring case. Kind "in" shows "pemasukan"
        // and any other kind "pengeluaran".
        options?.categories?.let { rows ->
            OptionField(
                label = "Kategori",
                options = listOf(Option<Int?>(null, "Semua kategori")) +
                    rows.sortedWith(compareBy({ it.kind }, { it.name.lowercase() }))
                        .map { Option<Int?>(it.id, it.name, trailing = if (it.kind == "in") "pemasukan" else "pengeluaran") },
                selected = categoryId.value,
                onSelect = { categoryId.value = it },
            )
        }
        options?.users?.let { rows ->
            OptionField(
                label = "Pemegang",
                options = listOf(Option<Int?>(null, "Semua pemegang")) + rows.map { Option<Int?>(it.id, it.name, trailing = it.roleLabel) },
                selected = holderId.value,
                onSelect = { holderId.value = it },
            )
        }
        // This message shows only when the whole options object is null; a single list that failed
        // just leaves out its field.
        if (options == null) Text("Pilihan filter belum termuat.")
        KpButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Selesai") }
    }
}

/**
 * Halaman rincian satu transaksi: isi rincian, lalu aksi "Buat transaksi serupa" dan "Batalkan".
 * Transaksi dari hutang/piutang dibatalkan lewat rincian hutangnya.
 */
@Composable
internal fun TransactionDetailPage(t: Transaction, ctx: ScreenContext) {
    val fromBill = t.source?.type == "bill"
    val fromDebt = t.source?.type == "debt"
    // Cancelling needs the cancellable flag, a transaction not already cancelled, no debt source
    // and a writable screen.
    val canCancel = t.cancellable && !t.cancelled && !fromDebt && !ctx.readOnly
    // Keyed on t.id, so opening another transaction starts with a fresh flag.
    val similar = remember(t.id) { mutableStateOf(false) }
    LaunchedEffect(similar.value) {
        // The flag is reset before the draft is written, so a single press opens the form once.
        if (!similar.value) return@LaunchedEffect
        similar.value = false
        // The form reads this draft once when it opens; the date starts at today.
        pendingTransactionDraft = TransactionDraft(
            type = t.type,
            amount = t.amount,
            categoryId = t.categoryId,
            accountId = t.accountId,
            toAccountId = t.toAccountId,
            note = t.note,
        )
        ctx.openForm(FormRequest.NewTransaction(type = t.type))
    }
    DetailScaffold(title = t.no, subtitle = tanggalPanjang(t.date)) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.weight(1f)) {
                TransactionDetailContent(t, fromBill, ctx, fromDebt, canCancel, jenisTransaksi(t), LocalReference.current.group(t.groupId))
            }
            val actions = buildList<@Composable (Modifier) -> Unit> {
                // The similar action is offered only to users who may record, on a writable
                // screen, and not for system or financing entries.
                if (ctx.canRecord && !ctx.readOnly && !t.system && !t.financing) add { m -> SimilarButton(similar, m) }
                // Cancelling goes through a CancelTransaction form rather than happening here.
                if (canCancel) add { m ->
                    KpOutlinedButton(onClick = { ctx.openForm(FormRequest.CancelTransaction(t)) }, modifier = m) { Text("Batalkan") }
                }
            }
            // The action row is left out when no action applies.
            if (actions.isNotEmpty()) TransactionActions(actions)
        }
    }
}
