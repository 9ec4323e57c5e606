/*
 * Renders the form for recording an expense, income or balance transfer, and holds the logic that
 * validates, saves and resets it. TransactionForm keeps every field in remembered Compose state
 * and passes that state to the top-level functions submit, again, close, typeDigits and backspace,
 * which change it directly. The composables below them only draw that state. Options are fetched
 * through a loader. submit checks the fields on the client, sends one TransactionPayload with an
 * idempotency key and, on success, fills a Saved value that swaps the fields for a success panel
 * until "Catat lagi" clears it. pendingTransactionDraft is a one-shot global handoff that is read
 * and then nulled when the form is first composed.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.TransactionPayload
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.LocalDataChanged
import id.nordeto.keuangan.ui.LocalReadOnly
import id.nordeto.keuangan.ui.READ_ONLY_HINT
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.IdempotencyKey
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.toLocalDate
import id.nordeto.keuangan.ui.components.toUtcMillis
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggalPanjang
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Jenis transaksi untuk form catat: keluar, masuk, atau pindah saldo. */
internal val JENIS_TRANSAKSI = listOf(
    "out" to "Pengeluaran",
    "in" to "Pemasukan",
    "transfer" to "Pindah saldo",
)

// Isian titipan untuk "Buat transaksi serupa". Dibaca sekali saat form dibuka, lalu langsung
// dikosongkan (seperti pendingBillName di BillForm).
internal var pendingTransactionDraft: TransactionDraft? = null

/**
 * Form catat transaksi (masuk, keluar, pindah saldo). Nominal lewat papan angka, lalu kategori,
 * akun, tanggal dan keterangan. Sesudah tersimpan tampil panel sukses dengan saldo terbaru,
 * "Catat lagi" atau "Selesai".
 */
@Composable
fun TransactionForm(
    container: AppContainer,
    user: CurrentUser,
    request: FormRequest.NewTransaction,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Because the read sits inside remember, the draft is taken only on first composition and the
    // global is cleared at once, so a later opening starts empty unless something sets the draft
    // again.
    val draft = remember { pendingTransactionDraft.also { pendingTransactionDraft = null } }
    val readOnly = LocalReadOnly.current
    val changed = LocalDataChanged.current
    // Creating a category needs both the "categories.manage" permission and a session that is not
    // read-only.
    val canCreateCategory = user.can("categories.manage") && !readOnly
    // Options are fetched through the repository, and the user id is handed to the loader together
    // with the fetch.
    val loader = rememberLoader(user.id) { container.repository.call { loadTransactionOptions() } }

    // For the type, amount, category, note and date, a draft value wins over the request. When
    // both are null, the amount starts empty and the date starts at today.
    val jenis = remember { mutableStateOf(draft?.type ?: request.type) }
    val amount = remember { mutableStateOf(draft?.amount) }
    val categoryId = remember { mutableStateOf(draft?.categoryId) }
    // For both accounts the precedence is reversed: an account fixed by the request beats the
    // draft, so a draft cannot move a form opened for a fixed account.
    val accountId = remember { mutableStateOf(request.accountId ?: draft?.accountId) }
    val toAccountId = remember { mutableStateOf(request.toAccountId ?: draft?.toAccountId) }
    val note = remember { mutableStateOf(draft?.note.orEmpty()) }
    // The date is kept as ISO text (yyyy-MM-dd, from LocalDate.toString) and is sent unchanged in
    // the payload.
    val dateText = remember { mutableStateOf(draft?.date ?: hariIni().toString()) }
    // The pad starts open when there is no amount yet; a prefilled amount is replaced by typing.
    val padOpen = remember { mutableStateOf(draft?.amount == null) }
    // At start this is always the opposite of padOpen: with a prefilled amount the pad is closed
    // and the value counts as a suggestion.
    val replaceOnType = remember { mutableStateOf(draft?.amount != null) }
    // Client-side validation messages keyed by field name. submit puts at most one entry here, and
    // the pad functions remove the "amount" entry.
    val local = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val sheet = remember { mutableStateOf<String?>(null) }
    val swapHint = remember { mutableStateOf<String?>(null) }
    val created = remember { mutableStateOf(emptyList<id.nordeto.keuangan.data.Category>()) }
    val pickDate = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Counts successful saves across "Catat lagi" rounds; close uses it to choose between
    // onDismiss and a summary message.
    val savedCount = remember { mutableIntStateOf(0) }
    val lastMessage = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf<Saved?>(null) }
    // The field keys are the same strings submit reports and the pad functions touch, for example
    // "amount" and "to_account_id".
    val errors = rememberFieldErrors("amount", "category_id", "account_id", "to_account_id", "date", "note")
    // One key per form session. submit renews it only after a success, so a retried failed save
    // sends the same key again.
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()

    // Opened for a fixed account (a project wallet, or "Pindah saldo" from an account): the jenis
    // and that account can't change.
    val locked = request.accountId != null || request.toAccountId != null
    // For example jenis "in" gives "Pemasukan". An unknown type falls back to "Transaksi". The
    // label feeds the success heading and the close messages.
    val label = JENIS_TRANSAKSI.firstOrNull { it.first == jenis.value }?.second ?: "Transaksi"
    val options = loader.value
    // Empty until the options have loaded.
    val asal = options?.let { usableAccounts(it.accounts, user.id) }.orEmpty()
    // Once the options arrive, a missing source account takes the default one.
    LaunchedEffect(options) {
        // The effect reruns whenever options changes, which includes the reload done by again.
        // Because of the null check, an account the user already picked survives that reload.
        if (options != null && accountId.value == null) {
            accountId.value = defaultAccount(asal, user.id, request.accountId)
        }
    }

    // Gets the same arguments, in the same order, as close below.
    val close = CloseAction(onDone, onDismiss, busy, savedCount, label, lastMessage)
    val done = saved.value
    // While the success panel is showing, or before the options load, the submit button runs the
    // close action. It is enabled on the success panel, and otherwise only when the options are
    // loaded and the session is not read-only.
    FormHost(
        title = request.title ?: "Catat transaksi",
        subtitle = request.subtitle,
        onDismiss = close,
        onSubmit = if (done != null || options == null) close else SubmitAction(
            options, errors, scope, amount, jenis, categoryId, accountId, toAccountId, local, padOpen,
            dateText, note, busy, container, key, changed, label, savedCount, lastMessage, saved,
        ),
        busy = busy.value,
        error = errors.general ?: if (readOnly) READ_ONLY_HINT else null,
        submitLabel = if (done != null) "Selesai" else "Simpan",
        submitEnabled = done != null || (options != null && !readOnly),
    ) {
        // A non-null Saved replaces the fields entirely. request.toAccountId is passed so again
        // can restore a fixed transfer destination.
        if (done != null) {
            SavedPanel(
                done,
                AgainAction(
                    request.toAccountId, errors, loader, saved, amount, replaceOnType, note,
                    categoryId, jenis, toAccountId, local, padOpen,
                ),
            )
        } else {
            // TransactionFormBody returns a function, which is invoked here with the loaded data.
            AsyncContent(loader) { data ->
                TransactionFormBody(
                    request.accountId, request.toAccountId, locked,
                    jenis, categoryId, toAccountId, errors, padOpen, container, canCreateCategory, sheet,
                    note, asal, user, accountId, dateText, amount, swapHint, local, replaceOnType, created,
                    pickDate,
                )(data)
                // The pad is drawn under the fields. Closing it only hides it; the typed amount
                // stays.
                if (padOpen.value) {
                    AmountPad(
                        TypeDigitsAction(replaceOnType, amount, local, errors),
                        BackspaceAction(replaceOnType, amount, local, errors),
                        onClose = { padOpen.value = false },
                    )
                }
            }
        }
    }
}

/** Simpan transaksi: periksa isian di sisi klien dulu (satu pesan), lalu kirim ke server. */
internal fun submit(
    options: TransactionOptions,
    errors: FieldErrors,
    scope: CoroutineScope,
    amount: MutableState<Long?>,
    jenis: MutableState<String>,
    categoryId: MutableState<Int?>,
    accountId: MutableState<Int?>,
    toAccountId: MutableState<Int?>,
    local: MutableState<Map<String, String>>,
    padOpen: MutableState<Boolean>,
    dateText: MutableState<String>,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    container: AppContainer,
    key: IdempotencyKey,
    changed: () -> Unit,
    label: String,
    savedCount: MutableIntState,
    lastMessage: MutableState<String?>,
    saved: MutableState<Saved?>,
) {
    // Ignores taps while a save is running; busy is cleared only at the end of the launched
    // coroutine.
    if (busy.value) return
    val type = jenis.value
    val transfer = type == "transfer"
    val rp = amount.value
    // Only the first problem is reported, like reject() on the server side.
    val problem = when {
        // The checks run top to bottom, so a transfer missing both its amount and its destination
        // reports only the amount. Zero and negative amounts count as missing.
        rp == null || rp <= 0L -> "amount" to "Isi nominalnya dulu."
        !transfer && categoryId.value == null -> "category_id" to "Pilih kategorinya dulu."
        accountId.value == null -> "account_id" to if (transfer) "Pilih akun asalnya dulu." else "Pilih akunnya dulu."
        transfer && toAccountId.value == null -> "to_account_id" to "Pilih akun tujuannya dulu."
        else -> null
    }
    // Previous server errors are wiped on both the failing and the sending path.
    errors.clear()
    if (problem != null) {
        // The single pair becomes a one-entry map, replacing any earlier client error.
        local.value = mapOf(problem)
        // The pad opens only when the amount is the problem, and is closed for any other problem.
        padOpen.value = problem.first == "amount"
        return
    }
    local.value = emptyMap()
    padOpen.value = false
    busy.value = true
    // The !! operators are backed by the checks above, which return when the amount is null or not
    // positive, or when the account is null. A transfer drops the category, other types drop the
    // destination, and a note that is blank after trimming is sent as null.
    val payload = TransactionPayload(
        type = type,
        date = dateText.value,
        amount = rp!!,
        accountId = accountId.value!!,
        toAccountId = if (transfer) toAccountId.value else null,
        categoryId = if (transfer) null else categoryId.value,
        note = note.value.trim().ifBlank { null },
    )
    // rememberCoroutineScope is cancelled when the form leaves composition, so the save's result
    // handling belongs to this form instance.
    scope.launch {
        container.repository.call { submitTransaction(payload, key) }
            .onSuccess { env ->
                // A new key for the next record; a retry of this one would have reused the old key.
                key.renew()
                // Everything shown afterwards comes from the record the server returned, not from
                // the payload.
                val tx = env.data
                changed()
                // Increased once per success, so three rounds with "Catat lagi" make close report
                // "3 transaksi tercatat.".
                savedCount.intValue += 1
                lastMessage.value = "$label ${tx.no} tercatat."
                // The balances after the save, from the balances loaded with the form.
                fun after(id: Int?, delta: Long): Pair<String, String>? =
                    options.accounts.firstOrNull { it.id == id }?.let { it.name to rupiah(it.balance + delta) }
                // For example, a transfer of 200000 from an account holding 500000 shows
                // rupiah(300000) for the source and the destination's old balance plus 200000. An
                // account not found in the options is skipped, leaving the list shorter or empty.
                val balances = when (tx.type) {
                    "transfer" -> listOfNotNull(after(tx.accountId, -tx.amount), after(tx.toAccountId, tx.amount))
                    "in" -> listOfNotNull(after(tx.accountId, tx.amount))
                    else -> listOfNotNull(after(tx.accountId, -tx.amount))
                }
                // Setting this makes done non-null on the next composition, which swaps in
                // SavedPanel. For non-transfers the line joins the category and a non-blank note
                // with " · " and may be empty.
                saved.value = Saved(
                    heading = "$label tercatat",
                    amount = rupiah(tx.amount),
                    incoming = tx.type == "in",
                    line = if (tx.type == "transfer") "${tx.account} → ${tx.toAccount ?: "akun tujuan"}"
                    else listOfNotNull(tx.category, tx.note?.ifBlank { null }).joinToString(" · "),
                    no = tx.no,
                    date = tanggalPanjang(tx.date),
                    balances = balances,
                )
            }
            .onFailure {
                // Server errors go into errors, while local stays empty because it was cleared
                // before sending.
                errors.fromServer(it)
                // A rejected amount brings the pad back.
                if (errors.of("amount") != null) padOpen.value = true
            }
        // Runs after whichever of onSuccess or onFailure applied, unlocking both submit and close.
        busy.value = false
    }
}

/** "Catat lagi": kembali ke isian dengan jenis, akun dan tanggal yang sama. */
internal fun again(
    fixedToAccountId: Int?,
    errors: FieldErrors,
    loader: Loader<TransactionOptions>,
    saved: MutableState<Saved?>,
    amount: MutableState<Long?>,
    replaceOnType: MutableState<Boolean>,
    note: MutableState<String>,
    categoryId: MutableState<Int?>,
    jenis: MutableState<String>,
    toAccountId: MutableState<Int?>,
    local: MutableState<Map<String, String>>,
    padOpen: MutableState<Boolean>,
) {
    // The balances changed with the save, so the options are loaded again.
    loader.reload()
    // Returning Saved to null brings the fields back.
    saved.value = null
    // The last amount stays as a suggestion; the first digit typed replaces it.
    replaceOnType.value = amount.value != null
    // The type, source account and date are not touched, so they carry over to the next record.
    // Only the note and category reset.
    note.value = ""
    categoryId.value = null
    // For a transfer the destination goes back to the one fixed by the request, or to null when
    // none was fixed.
    if (jenis.value == "transfer") toAccountId.value = fixedToAccountId
    local.value = emptyMap()
    errors.clear()
    // The pad reopens with the previous amount showing as a muted suggestion.
    padOpen.value = true
}

/** Tutup form; bila sudah ada yang tersimpan, laporkan lewat onDone. */
internal fun close(
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    savedCount: MutableIntState,
    label: String,
    lastMessage: MutableState<String?>,
) {
    // A save in flight keeps the form open, so its result isn't lost.
    if (busy.value) return
    // With no saves the form is simply dismissed. With one save the stored message is reported, or
    // "<label> tercatat." if none is stored. With more saves the count is reported.
    when (val n = savedCount.intValue) {
        0 -> onDismiss()
        1 -> onDone(lastMessage.value ?: "$label tercatat.")
        else -> onDone("$n transaksi tercatat.")
    }
}

/** Satu tombol angka dari papan; nominal paling banyak 13 digit. */
internal fun typeDigits(
    replaceOnType: MutableState<Boolean>,
    amount: MutableState<Long?>,
    local: MutableState<Map<String, String>>,
    errors: FieldErrors,
    digit: String,
) {
    // A suggested amount is discarded rather than extended. For example, with suggestion 50000 and
    // digit "7" the new amount is 7.
    val base = if (replaceOnType.value) null else amount.value
    replaceOnType.value = false
    // Leading zeros are stripped, so "0" or "000" on an empty amount gives "" and then null. With
    // 12 and "000" the text becomes "12000".
    val text = ((base?.toString() ?: "") + digit).trimStart('0')
    // Longer input is ignored rather than cut, so the amount shown never jumps.
    if (text.length > 13) return
    // Thirteen digits at most (9999999999999) always fits in a Long, so this parse never fails for
    // length. It yields null only for an empty string.
    amount.value = text.toLongOrNull()
    // Any client-side amount error clears as soon as the user types.
    local.value = local.value - "amount"
    errors.touch("amount")
}

/** Hapus satu digit terakhir; nominal yang disarankan hilang seluruhnya. */
internal fun backspace(
    replaceOnType: MutableState<Boolean>,
    amount: MutableState<Long?>,
    local: MutableState<Map<String, String>>,
    errors: FieldErrors,
) {
    val current = amount.value
    // For example 12345 becomes 1234, and 7 becomes 0, which takeIf turns into null (shown as "Rp
    // 0"). A suggested amount is cleared whole.
    amount.value = if (replaceOnType.value || current == null) null else (current / 10).takeIf { it > 0 }
    replaceOnType.value = false
    local.value = local.value - "amount"
    errors.touch("amount")
}

/** Nominal besar di atas form; ketuk untuk membuka papan angka. */
@Composable
internal fun AmountEntry(amountRp: Long?, padOpen: Boolean, replaceOnType: Boolean, error: String?, onTap: () -> Unit) {
    // The border color is chosen by priority: an error first, then an open pad, then the normal
    // line. The border also thickens to 2.dp while the pad is open.
    val border = when {
        error != null -> Kp.colors.bad
        padOpen -> Kp.colors.ink
        else -> Kp.colors.line
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .border(BorderStroke(if (padOpen) 2.dp else 1.dp, border), MaterialTheme.shapes.medium)
            .clickable(onClick = onTap)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text("Nominal", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
        Text(
            if (amountRp == null) "Rp 0" else rupiah(amountRp),
            style = MaterialTheme.typography.headlineMedium.merge(Num),
            // A suggested amount (from "catat lagi") is shown muted until it is typed over.
            color = if (amountRp == null || replaceOnType) Kp.colors.muted else Kp.colors.ink,
            maxLines = 1,
        )
        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.bad) }
    }
}

/** Papan angka nominal: 1–9, 000, 0, hapus. */
@Composable
private fun AmountPad(onDigit: (String) -> Unit, onBackspace: () -> Unit, onClose: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Three rows of single digits, then a row for "000", "0" and backspace. "000" reaches
        // typeDigits as one three-character string, so it is length-checked as a whole.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { d -> PadKey(d) { onDigit(d) } }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PadKey("000") { onDigit("000") }
            PadKey("0") { onDigit("0") }
            // Sized and shaped like PadKey, but built inline because its content is an icon
            // instead of text.
            Box(
                Modifier.weight(1f).heightIn(min = 52.dp).clip(RoundedCornerShape(12.dp))
                    .background(Kp.colors.sunken).clickable(onClick = onBackspace),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Outlined.Backspace, contentDescription = "Hapus angka", tint = Kp.colors.ink)
            }
        }
        // Only hides the pad. The amount is not checked here.
        KpOutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Selesai isi nominal") }
    }
}

@Composable
private fun RowScope.PadKey(text: String, onClick: () -> Unit) {
    Box(
        Modifier.weight(1f).heightIn(min = 52.dp).clip(RoundedCornerShape(12.dp))
            .background(Kp.colors.sunken).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = MaterialTheme.typography.titleLarge.merge(Num), color = Kp.colors.ink)
    }
}

/** Petak pilihan (akun) yang membuka lembar; terkunci = hanya dibaca. */
@Composable
internal fun PickerTile(label: String, value: String, modifier: Modifier, locked: Boolean, error: Boolean, onTap: () -> Unit) {
    Row(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .border(BorderStroke(1.dp, if (error) Kp.colors.bad else Kp.colors.line), MaterialTheme.shapes.medium)
            .then(if (locked) Modifier.background(Kp.colors.sunken) else Modifier.clickable(onClick = onTap))
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(value, style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (locked) Icon(Icons.Outlined.Lock, contentDescription = "Terkunci", modifier = Modifier.size(16.dp), tint = Kp.colors.muted)
    }
}

/** Petak tanggal; [compact] = petak ringkas di samping akun. */
@Composable
internal fun DateTile(labelText: String, compact: Boolean, error: Boolean, onTap: () -> Unit) {
    // Text that does not parse as an ISO date is shown as is. hariIni() is read on each
    // composition, so the "Hari ini" and "Kemarin" labels follow the current day on recomposition.
    val date = runCatching { LocalDate.parse(labelText) }.getOrNull()
    val text = when (date) {
        null -> labelText
        hariIni() -> "Hari ini"
        hariIni().minusDays(1) -> "Kemarin"
        else -> tanggalPanjang(labelText)
    }
    // A compact tile keeps its natural width and leaves out the "Tanggal" caption.
    Row(
        (if (compact) Modifier else Modifier.fillMaxWidth())
            .clip(MaterialTheme.shapes.medium)
            .border(BorderStroke(1.dp, if (error) Kp.colors.bad else Kp.colors.line), MaterialTheme.shapes.medium)
            .clickable(onClick = onTap)
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Outlined.CalendarMonth, contentDescription = null, modifier = Modifier.size(18.dp), tint = Kp.colors.muted)
        Column {
            if (!compact) Text("Tanggal", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
            Text(text, style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink, maxLines = 1)
        }
    }
}

/** Tombol tukar akun asal dan tujuan pindah saldo. */
@Composable
internal fun SwapRow(onSwap: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        IconButton(onClick = onSwap) {
            Icon(Icons.Outlined.SwapVert, contentDescription = "Tukar akun asal dan tujuan", tint = Kp.colors.ink)
        }
    }
}

/** Keterangan transaksi (opsional). */
@Composable
internal fun NoteField(value: String, onChange: (String) -> Unit, placeholder: String, error: String?, onTap: () -> Unit) {
    id.nordeto.keuangan.ui.components.KpField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().onTapped(onTap),
        placeholder = { Text(placeholder, color = Kp.colors.muted) },
        supportingText = (error ?: "${value.length}/200".takeIf { value.length > 150 })?.let { { Text(it) } },
        isError = error != null,
        colors = id.nordeto.keuangan.ui.components.kpFieldColors(),
    )
}

// Closes the pad as soon as the note field takes focus.
private fun Modifier.onTapped(onTap: () -> Unit): Modifier =
    this.then(Modifier.onFocusChanged { if (it.isFocused) onTap() })

/** Lembar pilih akun: akun milik sendiri lebih dulu, saldo di kanan. */
@Composable
internal fun AccountSheet(
    title: String,
    accounts: List<Account>,
    selected: Int?,
    ownerId: Int,
    hint: String?,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    KpSheet(title = title, onDismiss = onDismiss) {
        // The empty message is shown above the row list, which then renders no rows.
        if (accounts.isEmpty()) {
            Text("Belum ada akun yang bisa dipakai.", color = Kp.colors.muted, style = MaterialTheme.typography.bodyMedium)
        }
        Column {
            // Rows appear in the order the list is passed in; nothing here sorts them.
            accounts.forEachIndexed { i, a ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(a.id) }.heightIn(min = 56.dp).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(a.name, style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink,
                            fontWeight = if (a.id == selected) FontWeight.SemiBold else FontWeight.Normal)
                        // The viewer's own accounts say "Milik Anda". For others the owner's name
                        // is shown, and no line at all when that name is null.
                        val pemegang = if (a.ownerId == ownerId) "Milik Anda" else a.owner
                        pemegang?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted) }
                    }
                    Text(rupiah(a.balance), style = MaterialTheme.typography.bodyMedium.merge(Num),
                        color = if (a.balance < 0) Kp.colors.bad else Kp.colors.muted)
                    if (a.id == selected) Icon(Icons.Outlined.CheckCircle, contentDescription = "Dipilih", tint = Kp.colors.ink)
                }
            }
        }
        hint?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted) }
    }
}

/** Lembar tanggal cepat: hari ini, kemarin, dua hari lalu, atau kalender penuh. */
@Composable
internal fun DateSheet(selected: LocalDate, onSelect: (LocalDate) -> Unit, onExpand: () -> Unit, onDismiss: () -> Unit) {
    val today = hariIni()
    KpSheet(title = "Tanggal transaksi", onDismiss = onDismiss) {
        Column {
            // The three choices are always relative to today. The check mark appears only when the
            // selected date equals one of them, so an older date shows no mark.
            listOf(
                today to "Hari ini",
                today.minusDays(1) to "Kemarin",
                today.minusDays(2) to "2 hari lalu",
            ).forEachIndexed { i, (d, teks) ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(d) }.heightIn(min = 52.dp).padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(teks, style = MaterialTheme.typography.bodyLarge, color = Kp.colors.ink)
                        Text(tanggalPanjang(d.toString()), style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                    }
                    if (d == selected) Icon(Icons.Outlined.CheckCircle, contentDescription = "Dipilih", tint = Kp.colors.ink)
                }
            }
        }
        // Choosing another date is left to the caller through onExpand.
        KpOutlinedButton(onClick = onExpand, modifier = Modifier.fillMaxWidth()) { Text("Pilih tanggal lain") }
    }
}

/** Kalender penuh; tanggal sesudah hari ini tidak bisa dipilih. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TransactionDatePicker(selected: LocalDate, onSelect: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // The picker works in UTC milliseconds, so the selected date is converted going in and
    // converted back on confirm.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = selected.toUtcMillis(),
        selectableDates = MaxDateSelectable(hariIni()),
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            androidx.compose.material3.TextButton(
                onClick = { state.selectedDateMillis?.let { onSelect(it.toLocalDate()) } ?: onDismiss() },
            ) { Text("Pilih") }
        },
        dismissButton = { androidx.compose.material3.TextButton(onClick = onDismiss) { Text("Batal") } },
    ) {
        DatePickerDialogContent(state)
    }
}

/** Panel sukses: nominal, nomor, tanggal dan saldo akun sesudahnya, lalu "Catat lagi". */
@Composable
private fun ColumnScope.SavedPanel(saved: Saved, onAgain: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).background(Kp.colors.sunken).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = Kp.colors.good)
            Text(saved.heading, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
        }
        // Incoming amounts use the positive color; expenses and transfers stay in the ink color.
        Text(
            saved.amount,
            style = MaterialTheme.typography.headlineMedium.merge(Num),
            color = if (saved.incoming) Kp.colors.good else Kp.colors.ink,
        )
        // A blank line happens for a non-transfer with neither a category nor a note, and is then
        // left out.
        if (saved.line.isNotBlank()) Text(saved.line, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink)
        Text("${saved.no} · ${saved.date}", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
    }
    // The balance section appears only when at least one account from the record was found in the
    // loaded options.
    if (saved.balances.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Saldo sekarang", style = MaterialTheme.typography.titleSmall, color = Kp.colors.ink)
            saved.balances.forEach { (nama, saldo) ->
                Row(Modifier.fillMaxWidth()) {
                    Text(nama, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted, modifier = Modifier.weight(1f))
                    Text(saldo, style = MaterialTheme.typography.bodyMedium.merge(Num), color = Kp.colors.ink)
                }
            }
        }
    }
    // The onAgain callback passed into SavedPanel comes from AgainAction, built in
    // TransactionForm.
    KpOutlinedButton(onClick = onAgain, modifier = Modifier.fillMaxWidth()) { Text("Catat lagi") }
}
