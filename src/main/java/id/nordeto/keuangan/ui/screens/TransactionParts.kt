/*
 * Holds the building blocks of the transaction list: text derived from a Transaction (type label,
 * fallback title, signed amount, CSV rows), small composables for rows, badges and detail cards,
 * and the month list itself. TransactionListContent keeps no state of its own. The month, type,
 * search text and chips come from the caller, and every change goes back out through a callback.
 * When the data is Ready, it filters the month's rows by the search text, sorts them newest first,
 * groups them by day and draws a TransactionRow for each. TransactionsScreenContent takes an
 * explicit composer and change flags, rebuilds an Async state from a plain item list and maps its
 * callbacks onto TransactionListContent.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FilterList
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.data.TransactionList
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Async
import id.nordeto.keuangan.ui.components.EmptyState
import id.nordeto.keuangan.ui.components.ErrorBox
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpChip
import id.nordeto.keuangan.ui.components.KpField
import id.nordeto.keuangan.ui.components.KpTextButton
import id.nordeto.keuangan.ui.components.LoadingBox
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.namaBulan
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggalPanjang
import id.nordeto.keuangan.ui.tanggalSingkat
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

import java.time.YearMonth

/** Pilihan jenis di daftar transaksi; "" = semua jenis. */
internal val JENIS_DAFTAR = listOf("" to "Semua", "out" to "Keluar", "in" to "Masuk", "transfer" to "Pindah")

/** Label jenis sebuah transaksi untuk lencana rincian. */
internal fun jenisTransaksi(t: Transaction): String = when {
    // The order of the checks decides the label. Financing and system flags are tested before the
    // type, so a financing entry of type "in" is labelled "Pinjaman", not "Pemasukan". Any type
    // other than "in" or "out", including an unknown one, falls through to "Pindah saldo".
    t.financing -> "Pinjaman"
    t.system -> "Sistem"
    t.type == "in" -> "Pemasukan"
    t.type == "out" -> "Pengeluaran"
    else -> "Pindah saldo"
}

/** Judul pengganti bila keterangan kosong: kategori, atau arah pindah saldo. */
internal fun judulTransaksi(t: Transaction): String = when {
    // A transfer gets a direction title even when it has a category, and a null toAccount reads
    // "akun lain". Other types use the category, or the jenisTransaksi label when the category is
    // null.
    t.type == "transfer" -> "Pindah saldo ke ${t.toAccount ?: "akun lain"}"
    else -> t.category ?: jenisTransaksi(t)
}

/** "BCA Ayah · Ayah": akun dengan pemegangnya bila ada. */
internal fun holderLine(account: String, holder: String?): String =
    if (holder.isNullOrBlank()) account else "$account · $holder"

/** Nominal bertanda untuk daftar: masuk "+", keluar "−", lainnya polos. */
private fun nominalDaftar(t: Transaction): String = when {
    // Financing, system and transfer amounts are left unsigned. For example, an "in" of 50000 gets
    // "+" in front of rupiah's text, and an "out" gets U+2212 (a true minus, not a hyphen). A
    // cancelled entry is still signed; the row shows its state by striking it through.
    t.financing || t.system || t.type == "transfer" -> rupiah(t.amount)
    t.type == "in" -> "+" + rupiah(t.amount)
    else -> "\u2212" + rupiah(t.amount)
}

/**
 * Satu baris transaksi: judul, akun dan tanggal, nominal di kanan. [showRule] menggambar garis
 * tegak berwarna arah di depan baris. Transaksi batal dicoret dan diredupkan.
 */
@Composable
internal fun TransactionRow(txn: Transaction, onClick: () -> Unit, showRule: Boolean) {
    // Only plain income counts as incoming for colour. System or financing entries of type "in"
    // are drawn in ink, like spending.
    val masuk = txn.type == "in" && !txn.system && !txn.financing
    val warna = when {
        // Cancellation is checked first, so a cancelled income is muted rather than green.
        txn.cancelled -> Kp.colors.muted
        masuk -> Kp.colors.good
        else -> Kp.colors.ink
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 60.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The rule uses the same precedence as warna, with two changes: cancelled rows get the
        // line colour and transfers get lineStrong.
        if (showRule) {
            Box(
                Modifier.width(3.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(
                    when {
                        txn.cancelled -> Kp.colors.line
                        masuk -> Kp.colors.good
                        txn.type == "transfer" -> Kp.colors.lineStrong
                        else -> Kp.colors.ink
                    },
                ),
            )
        }
        // weight(1f) gives the text column whatever width is left after the amount, so a long
        // title is cut with an ellipsis while the amount keeps its full width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A null or blank note falls back to judulTransaksi.
            Text(
                txn.note?.takeIf { it.isNotBlank() } ?: judulTransaksi(txn),
                style = MaterialTheme.typography.bodyLarge,
                color = if (txn.cancelled) Kp.colors.muted else Kp.colors.ink,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                textDecoration = if (txn.cancelled) TextDecoration.LineThrough else null,
            )
            // A transfer shows "from → to", with an em dash when the destination is missing.
            val akun = if (txn.type == "transfer") "${txn.account} → ${txn.toAccount ?: "\u2014"}" else txn.account
            // Joins the non-null parts with " · ". The category appears here only when a note took
            // the title slot and the row is not a transfer; otherwise the title already carries
            // it. For example, note "Makan siang" with category "Makan" gives "date · Makan ·
            // account".
            Text(
                listOfNotNull(
                    tanggalSingkat(txn.date),
                    txn.category?.takeIf { txn.type != "transfer" && !txn.note.isNullOrBlank() },
                    akun,
                    "Dibatalkan".takeIf { txn.cancelled },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            nominalDaftar(txn),
            style = MaterialTheme.typography.bodyLarge.merge(Num),
            color = warna,
            textDecoration = if (txn.cancelled) TextDecoration.LineThrough else null,
        )
    }
}

/** Lencana kecil berwarna. */
@Composable
internal fun Badge(text: String, bg: Color, fg: Color) {
    // RoundedCornerShape(50) means 50 percent of the size, which gives the badge fully rounded
    // pill ends.
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 10.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelMedium,
        color = fg,
    )
}

/** Pelat asal transaksi dengan aksi teks opsional (mis. "Buka Tagihan rutin"). */
@Composable
internal fun SourcePlate(text: String, action: String?, onAction: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        InfoPlate(text = text, icon = Icons.AutoMirrored.Outlined.ReceiptLong)
        // The text button appears only when action is non-null, and its label is the action text
        // itself.
        action?.let { KpTextButton(onClick = onAction) { Text(it) } }
    }
}

/** Kartu baris label–nilai rincian transaksi. */
@Composable
internal fun DetailCard(rows: List<Pair<String, String>>) {
    Column(
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(Kp.colors.surface)
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        // A divider is drawn before every row except the first. The label gets 40 percent of the
        // width and the value 60 percent.
        rows.forEachIndexed { i, (label, value) ->
            if (i > 0) HorizontalDivider(color = Kp.colors.line)
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(label, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted, modifier = Modifier.weight(0.4f))
                Text(value, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink, modifier = Modifier.weight(0.6f))
            }
        }
    }
}

/** Catatan kecil redup di bawah rincian. */
@Composable
internal fun Caption(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
}

/** Baris CSV transaksi: kepala kolom lalu satu baris per transaksi. */
internal fun transactionCsv(rows: List<Transaction>): List<List<Any?>> =
    listOf(listOf("No", "Tanggal", "Jenis", "Kategori", "Akun", "Pemegang", "Ke akun", "Nominal", "Keterangan", "Dicatat oleh", "Status")) +
        rows.map { t ->
            listOf(
                t.no, t.date, jenisTransaksi(t), t.category, t.account, t.holder, t.toAccount,
                t.amount, t.note, t.recordedBy, if (t.cancelled) "Dibatalkan" else "Aktif",
            )
        }

/** Cocokkan kata kunci dengan nomor, keterangan, kategori dan akun (tanpa beda huruf besar). */
private fun cocok(t: Transaction, q: String): Boolean {
    // A query that is empty after trimming matches every transaction, so whitespace alone does not
    // hide rows.
    val kata = q.trim().lowercase()
    if (kata.isEmpty()) return true
    // Matches a substring of any non-null field, with both sides lowercased. For example, " bca "
    // matches the account "BCA Ayah". The amount and the date are not searched.
    return listOfNotNull(t.no, t.note, t.category, t.account, t.toAccount, t.holder)
        .any { it.lowercase().contains(kata) }
}

/**
 * Daftar transaksi sebulan: pemilih bulan, pencarian, jenis, chip filter, ringkasan, lalu
 * baris-baris yang dikelompokkan per tanggal.
 */
@Composable
internal fun TransactionListContent(
    ctx: ScreenContext,
    state: Async<TransactionList>,
    reload: () -> Unit,
    month: YearMonth,
    onMonthChange: (YearMonth) -> Unit,
    type: String,
    onTypeChange: (String) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    onTx: (Int) -> Unit,
    filterChips: List<Pair<String, String>>,
    onAddFilter: () -> Unit,
    onChipRemoved: (String) -> Unit,
    onClearFilters: () -> Unit,
) {
    // The header column sits above the LazyColumn, so the month bar, search and chips stay in
    // place while the rows scroll.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Moving forward is allowed only while month is before the current month on the device
            // clock, so the picker cannot go past the current month. Moving back has no limit.
            val bolehMaju = month < YearMonth.now()
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onMonthChange(month.minusMonths(1)) }) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, contentDescription = "Bulan sebelumnya", tint = Kp.colors.ink)
                }
                Text(
                    namaBulan(month), style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink,
                    modifier = Modifier.weight(1f), textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                // MonthBarArrow receives the same flag that disables the button.
                IconButton(onClick = { onMonthChange(month.plusMonths(1)) }, enabled = bolehMaju) {
                    MonthBarArrow(bolehMaju)
                }
            }
            // The clear icon appears only while there is text, and it sends "" through
            // onQueryChange rather than changing query directly.
            KpField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Cari keterangan, kategori, nomor", color = Kp.colors.muted) },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Outlined.Close, contentDescription = "Hapus pencarian") } }
                } else null,
                singleLine = true,
            )
            // The empty key in JENIS_DAFTAR means "all types", so type "" shows everything.
            SegmentedChoice(options = JENIS_DAFTAR, selected = type, onSelect = onTypeChange)
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The "Filter" chip asks the caller to open a picker. Each active chip, when
                // tapped, reports its key for removal.
                KpChip(label = "Filter", onClick = onAddFilter, icon = Icons.Outlined.FilterList)
                filterChips.forEach { (key, label) ->
                    KpChip(label = label, onClick = { onChipRemoved(key) }, selected = true, icon = Icons.Outlined.Close)
                }
                // "Hapus semua" appears when anything narrows the list: a chip, a selected type or
                // search text.
                if (filterChips.isNotEmpty() || type.isNotEmpty() || query.isNotEmpty()) {
                    KpTextButton(onClick = onClearFilters) { Text("Hapus semua") }
                }
            }
        }
        when (state) {
            Async.Loading -> LoadingBox()
            is Async.Failed -> ErrorBox(state.message, reload)
            is Async.Ready -> {
                // Only the search text is applied here; the rows are assumed to already match the
                // type and chips. Rows are sorted by date descending, then by id descending, so on
                // equal dates the higher id comes first.
                val rows = state.value.data.filter { cocok(it, query) }
                    .sortedWith(compareByDescending<Transaction> { it.date }.thenByDescending { it.id })
                // The title says "Belum ada" only when nothing narrows the list. The hint suggests
                // recording only when the user may record and the search is blank.
                if (rows.isEmpty()) {
                    EmptyState(
                        Icons.AutoMirrored.Outlined.ReceiptLong,
                        if (query.isBlank() && filterChips.isEmpty() && type.isEmpty()) "Belum ada transaksi bulan ini" else "Tidak ada yang cocok",
                        if (ctx.canRecord && query.isBlank()) "Catat lewat tombol + Catat." else "Coba ubah pencarian atau filternya.",
                    )
                } else {
                    // The income and spending totals come from the loaded summary, while the count
                    // is rows.size after search. A search therefore changes the count but not the
                    // totals.
                    val ringkas = state.value.summary
                    LazyColumn(Modifier.fillMaxSize()) {
                        item {
                            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                Text("Masuk ${rupiah(ringkas.income)}", style = MaterialTheme.typography.bodySmall.merge(Num), color = Kp.colors.good)
                                Text("Keluar ${rupiah(ringkas.out)}", style = MaterialTheme.typography.bodySmall.merge(Num), color = Kp.colors.ink)
                                Text("${rows.size} transaksi", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                            }
                        }
                        // Groups by the first ten characters of date, so entries on the same day
                        // share one header. groupBy keeps the order of first appearance, so the
                        // newest-first sorting holds across groups.
                        rows.groupBy { it.date.take(10) }.forEach { (tanggal, isi) ->
                            item(key = "h$tanggal") {
                                Text(
                                    tanggalPanjang(tanggal),
                                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
                                    color = Kp.colors.muted,
                                    modifier = Modifier.fillMaxWidth().background(Kp.colors.canvas).padding(horizontal = 16.dp, vertical = 8.dp),
                                )
                            }
                            // Rows are keyed by transaction id, and LazyColumn requires keys to be
                            // unique. Header keys carry an "h" prefix so they stay apart from the
                            // row keys.
                            items(isi, key = { it.id }) { t ->
                                TransactionRow(t, { onTx(t.id) }, true)
                                HorizontalDivider(Modifier.padding(start = 16.dp), color = Kp.colors.line)
                            }
                        }
                        // Leaves 88dp of blank space after the last row.
                        item { Box(Modifier.fillMaxWidth().height(88.dp)) }
                    }
                }
            }
        }
    }
}

/** Tombol "+ Catat" untuk ruang aksi bilah judul. */
@Composable
internal fun RecordButton(ctx: ScreenContext, onClick: () -> Unit) {
    // Nothing is drawn when the user cannot record or the screen is read-only.
    if (!ctx.canRecord || ctx.readOnly) return
    KpTextButton(onClick = onClick) {
        Icon(Icons.Outlined.Add, contentDescription = null)
        Text("Catat")
    }
}

/**
 * The call shape TransactionsScreenContentRestart invokes: the composer and its change
 * flags come in explicitly. It composes [TransactionListContent] for the given rows; a row tap hands
 * that transaction to [onDelete] (in this app: cancelling), "Filter" goes to [onFilterSelect], and
 * clearing the filters to [onBack]. [onAdd] is offered as the empty list's record action.
 */
internal fun TransactionsScreenContent(
    context: ScreenContext,
    async: Async<*>,
    onRetry: () -> Unit,
    month: YearMonth,
    onMonthChange: (YearMonth) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    filter: String,
    onFilterChange: (String) -> Unit,
    onFilterSelect: (String) -> Unit,
    items: List<Transaction>,
    onAdd: () -> Unit,
    onDelete: (Transaction) -> Unit,
    onBack: () -> Unit,
    composer: androidx.compose.runtime.Composer,
    changed: Int,
    default: Int,
) {
    // Rebuilds the state from async. Failed passes through unchanged, any Ready is replaced by a
    // Ready wrapping items, and anything else becomes Loading.
    val content: @Composable () -> Unit = {
        val state: Async<TransactionList> = when (async) {
            is Async.Failed -> async
            is Async.Ready<*> -> Async.Ready(TransactionList(items))
            else -> Async.Loading
        }
        Column {
            // The record button appears above the list only when the data is Ready and there are
            // no items.
            if (items.isEmpty() && state is Async.Ready) RecordButton(context, onAdd)
            // filter and onFilterChange fill the type slots, so the segmented choice shows filter.
            // A tapped id is looked up in items and passed to onDelete; an id that is not found is
            // ignored. Because filterChips is empty, onChipRemoved is never triggered from a chip.
            TransactionListContent(
                context, state, onRetry, month, onMonthChange, filter, onFilterChange, query, onQueryChange,
                onTx = { id -> items.firstOrNull { it.id == id }?.let(onDelete) },
                filterChips = emptyList(),
                onAddFilter = { onFilterSelect(filter) },
                onChipRemoved = onFilterSelect,
                onClearFilters = onBack,
            )
        }
    }
    // A composable lambda is compiled to a (Composer, Int) function. No parameter here has a
    // default, so the default mask is not needed.
    @Suppress("UNCHECKED_CAST")
    (content as (androidx.compose.runtime.Composer, Int) -> Unit).invoke(composer, changed)
}
