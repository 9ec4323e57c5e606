/*
 * Renders the body of a transaction form for options already loaded. All form state lives in
 * MutableState holders owned by the caller, and the delegated properties below read and write
 * through them. Each call to invoke rebuilds the layout from that state. It branches on jenis: in
 * and out get a category field and one account-and-date row, while transfer gets source and
 * destination tiles with a swap control. The single sheet value picks which bottom sheet is open,
 * and pickDate opens the full date dialog. Field errors come from the local map first, then from
 * FieldErrors, and touch clears a field from both.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.theme.Kp

import java.time.LocalDate

/** The form's body for the loaded options: the fields for the chosen jenis,
 *  then the account and date sheets. */
internal class TransactionFormBody(
    private val fixedAccountId: Int?,
    private val fixedToAccountId: Int?,
    private val locked: Boolean,
    jenisState: MutableState<String>,
    categoryIdState: MutableState<Int?>,
    toAccountIdState: MutableState<Int?>,
    private val errors: FieldErrors,
    padOpenState: MutableState<Boolean>,
    private val container: AppContainer,
    private val canCreateCategory: Boolean,
    sheetState: MutableState<String?>,
    noteState: MutableState<String>,
    private val asal: List<Account>,
    private val user: CurrentUser,
    accountIdState: MutableState<Int?>,
    dateTextState: MutableState<String>,
    amountState: MutableState<Long?>,
    swapHintState: MutableState<String?>,
    localState: MutableState<Map<String, String>>,
    replaceOnTypeState: MutableState<Boolean>,
    createdState: MutableState<List<Category>>,
    pickDateState: MutableState<Boolean>,
) {
    /**
     * Delegating through the caller's MutableState lets writes here trigger recomposition and
     * keeps the caller's copy current.
     */
    private var jenis by jenisState
    private var categoryId by categoryIdState
    private var toAccountId by toAccountIdState
    private var padOpen by padOpenState
    private var sheet by sheetState
    private var note by noteState
    private var accountId by accountIdState
    private var dateText by dateTextState
    /**
     * amount and replaceOnType are read-only in this class; it only passes them on to AmountEntry.
     */
    private val amount by amountState
    private var swapHint by swapHintState
    private var local by localState
    private val replaceOnType by replaceOnTypeState
    private var created by createdState
    private var pickDate by pickDateState

    @Composable
    operator fun invoke(data: TransactionOptions) {
        val accounts = data.accounts

        // Categories the person has created, added to the data the server sent.
        val categories = (data.categories + created).distinctBy { it.id }

        // from and to are null when the id is null or not among the loaded accounts, and the tiles
        // then show fallback text.
        val from = accounts.firstOrNull { it.id == accountId }
        val to = accounts.firstOrNull { it.id == toAccountId }

        // A usaha tile is a project wallet opened as an account, and its
        // labels say so.
        val projectFrom = from?.type == "proyek" && fixedAccountId != null
        // Project wording applies only when the caller fixed that side's account. A proyek account
        // picked freely gets the ordinary labels.
        val projectTo = to?.type == "proyek" && fixedToAccountId != null

        // When the form is locked, the kind cannot change, so the selector is not shown at all.
        if (!locked) {
            SegmentedChoice(
                options = JENIS_TRANSAKSI,
                selected = jenis,
                onSelect = { v ->
                    if (v != jenis) {
                        // The kind only resets state when it actually changes. Category,
                        // destination, swap hint and local errors are cleared, because a category
                        // chosen for one kind may not fit another and a destination only matters
                        // for transfers.
                        jenis = v
                        categoryId = null
                        toAccountId = null
                        swapHint = null
                        local = emptyMap()
                        errors.clear()
                    }
                },
            )
        }

        // Tapping the amount opens the number pad; every other tile closes it.
        AmountEntry(
            amountRp = amount,
            padOpen = padOpen,
            replaceOnType = replaceOnType,
            error = errorOf("amount"),
            onTap = { padOpen = true },
        )

        if (jenis != "transfer") {
            // A newly created category is added to created so the merged list shows it at once,
            // and it is selected in the same step.
            CategoryField(
                container = container,
                kind = jenis,
                categories = categories,
                selected = categoryId,
                canCreate = canCreateCategory,
                error = errorOf("category_id"),
                onSelect = {
                    categoryId = it.id
                    touch("category_id")
                },
                onCreated = { category ->
                    created = created + category
                    categoryId = category.id
                    touch("category_id")
                },
            )

            // "from" here is simply "the account on this side of the move" —
            // where the money is when you spend (out), and where it lands when
            // you receive (in). Same tile, said plainly for each case.
            val asaLabel = when {
                // Order matters here: the project checks come before the plain ones. For example,
                // projectFrom with jenis "out" falls through to the second branch and gets the
                // project wording for paying.
                projectFrom && jenis == "in" -> "Masuk ke dompet usaha"
                projectFrom -> "Dibayar dari dompet usaha"
                jenis == "in" -> "Masuk ke"
                else -> "Dibayar dari"
            }
            // asal holds the accounts this person may use as a source, so an empty list gets a
            // different fallback from a list with nothing selected.
            val asaFallback = if (asal.isEmpty()) "Belum ada akun" else "Pilih akun"
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Account and date share one row.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tile tap closes the pad before setting sheet, so the pad and a sheet
                    // are never open together.
                    PickerTile(
                        label = asaLabel,
                        value = from?.name ?: asaFallback,
                        modifier = Modifier.weight(1f),
                        locked = fixedAccountId != null,
                        error = errorOf("account_id") != null,
                        onTap = {
                            padOpen = false
                            sheet = "from"
                        },
                    )
                    DateTile(
                        labelText = dateText,
                        compact = true,
                        error = errorOf("date") != null,
                        onTap = {
                            padOpen = false
                            sheet = "date"
                        },
                    )
                }
                // One message under the pair: the account's error, else the date's.
                FormErrorText(errorOf("account_id") ?: errorOf("date"))

                // Income raises the balance and spending lowers it. For example, amount 50000 with
                // jenis "out" gives delta -50000, and a null amount gives a null delta.
                BalanceImpact(
                    account = from,
                    delta = amount?.let { if (jenis == "in") it else -it },
                )
            }
        } else {
            // Transfer: both account tiles with the swap handle between them;
            // the date sits below them.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PickerTile(
                    label = if (projectFrom) "Dari dompet usaha" else "Dari akun",
                    value = from?.name ?: if (asal.isEmpty()) "Belum ada akun" else "Pilih akun asal",
                    modifier = Modifier.fillMaxWidth(),
                    locked = fixedAccountId != null,
                    error = errorOf("account_id") != null,
                    onTap = {
                        padOpen = false
                        sheet = "from"
                    },
                )
                FormErrorText(errorOf("account_id"))
                // On a transfer the source always loses the amount, so the delta is always
                // negated.
                BalanceImpact(
                    account = from,
                    delta = amount?.let { -it },
                )
                // Swapping is offered only when the form is not locked.
                if (!locked) {
                    SwapRow(onSwap = {
                        val oldFrom = accountId
                        val oldTo = toAccountId
                        if (oldTo == null) {
                            // A swap needs a destination, and that destination must also appear in
                            // asal. Otherwise the ids are left alone and a hint explains why.
                            swapHint = "Pilih akun tujuannya dulu."
                        } else if (asal.none { it.id == oldTo }) {
                            // The destination can't be used as a source by this person.
                            swapHint = "${to?.name ?: "Akun tujuan"} tidak bisa Anda pakai sebagai akun asal."
                        } else {
                            // The ids trade places. If no source was chosen, the destination
                            // becomes null after the swap. The balance key is cleared too, since
                            // both sides' impacts change.
                            accountId = oldTo
                            toAccountId = oldFrom
                            swapHint = null
                            touch("account_id", "to_account_id", "balance")
                        }
                    })
                    // The hint sits between the two tiles until a swap succeeds or an account is
                    // picked from a sheet.
                    swapHint?.let {
                        Text(it, Modifier.fillMaxWidth(), color = Kp.colors.muted,
                            textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                    }
                }
                PickerTile(
                    label = if (projectTo) "Ke dompet usaha" else "Ke akun",
                    value = to?.name ?: "Pilih akun tujuan",
                    modifier = Modifier.fillMaxWidth(),
                    locked = fixedToAccountId != null,
                    error = errorOf("to_account_id") != null,
                    onTap = {
                        padOpen = false
                        sheet = "to"
                    },
                )
                FormErrorText(errorOf("to_account_id"))
                // The destination gains the full amount, which mirrors the source's negative
                // delta.
                BalanceImpact(
                    account = to,
                    delta = amount,
                )
            }
            // In a transfer the date gets its own full-width tile below both accounts, with its
            // own error line.
            DateTile(
                labelText = dateText,
                compact = false,
                error = errorOf("date") != null,
                onTap = {
                    padOpen = false
                    sheet = "date"
                },
            )
            FormErrorText(errorOf("date"))
        }

        // Notes are cut to 200 characters as they are typed, so pasting 250 characters keeps only
        // the first 200.
        NoteField(
            value = note,
            onChange = { note = it.take(200); touch("note") },
            placeholder = when (jenis) {
                "in" -> "Keterangan (opsional), mis. gaji bulan ini"
                "out" -> "Keterangan (opsional), mis. belanja mingguan"
                else -> "Keterangan (opsional), mis. uang belanja bulan ini"
            },
            error = errorOf("note"),
            onTap = { padOpen = false },
        )

        // The wording depends on whether either side is a fixed project wallet.
        if (locked) {
            InfoPlate(
                text = if (!projectFrom && !projectTo)
                    "Jenis dan akunnya terkunci untuk catatan ini."
                else
                    "Jenis dan dompet usahanya terkunci karena dibuka dari Usaha & proyek.",
                icon = Icons.Outlined.Lock,
            )
        } else if (jenis == "transfer") {
            InfoPlate(
                text = "Pindah saldo hanya memindahkan uang antarakun; tidak dihitung sebagai pemasukan atau pengeluaran.",
            )
        }

        // The hint is hidden while the pad is open.
        if (!padOpen) {
            Text(
                "Salah catat? Batalkan dari rincian transaksi, lalu catat ulang.",
                color = Kp.colors.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // sheet holds one string, so at most one sheet is open at a time, and each sheet sets it
        // back to null when it closes.
        when (sheet) {
            "from" -> AccountSheet(
                title = when (jenis) {
                    "in" -> "Masuk ke"
                    "out" -> "Dibayar dari"
                    else -> "Dari akun"
                },
                accounts = asal,
                selected = accountId,
                ownerId = user.id,
                hint = if (accounts.any { it.isActive && !it.usable })
                    "Akun yang dipegang orang lain hanya bisa dipakai peran yang berizin mengelola transaksi."
                else
                    null,
                onSelect = { id ->
                    accountId = id
                    if (toAccountId == id) toAccountId = null
                    swapHint = null
                    touch("account_id", "balance")
                    sheet = null
                },
                onDismiss = { sheet = null },
            )
            "to" -> AccountSheet(
                title = "Ke akun",
                accounts = accounts.filter { it.isActive && it.id != accountId },
                selected = toAccountId,
                ownerId = user.id,
                hint = null,
                onSelect = { id ->
                    toAccountId = id
                    swapHint = null
                    touch("to_account_id")
                    sheet = null
                },
                onDismiss = { sheet = null },
            )
            "date" -> DateSheet(
                selected = LocalDate.parse(dateText),
                onSelect = { date ->
                    dateText = date.toString()
                    touch("date")
                    sheet = null
                },
                onExpand = {
                    // Hand off to the full dialog: close this sheet first.
                    sheet = null
                    pickDate = true
                },
                onDismiss = { sheet = null },
            )
        }

        // The full date dialog is separate from sheet. The date sheet's onExpand sets sheet to
        // null and then sets pickDate, so the sheet and the dialog do not overlap.
        if (pickDate) {
            // LocalDate.parse expects ISO text such as 2024-01-31, and it throws on anything else.
            // Both pickers write dateText with LocalDate.toString, which produces that form.
            TransactionDatePicker(
                selected = LocalDate.parse(dateText),
                onSelect = { date ->
                    dateText = date.toString()
                    touch("date")
                    pickDate = false
                },
                onDismiss = { pickDate = false },
            )
        }
    }

    /** The error to show for a field. */
    private fun errorOf(key: String): String? = local[key] ?: errors.of(key)

    /** The person edited these fields, so their errors are cleared. */
    private fun touch(vararg keys: String) {
        // Subtracting the array removes every listed key. For example, touch("account_id",
        // "balance") drops both keys from local.
        local = local - keys
        // Each key is also cleared in FieldErrors, so errorOf returns null for those keys unless
        // either source sets them again.
        keys.forEach(errors::touch)
    }
}
