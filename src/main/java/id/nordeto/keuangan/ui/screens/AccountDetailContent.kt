/*
 * Builds the detail screen for one account as a composable function object: a scrolling column
 * with an inactive notice, the current balance, main action buttons, this month's money in and out
 * with the five latest transactions, a balance breakdown card, a project notice and account
 * management actions. Everything it shows or calls comes in through the constructor, and the class
 * keeps no state of its own. It acts outward by opening forms through ctx, by setting the shared
 * holders openedTxn and kosongkan, by asking ConfirmState for confirmation, and by launching
 * onDeleted in the given scope. The transaction figures are recomputed from txLoader's current
 * value on every recomposition.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.data.TransactionList
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.TransactionFilter
import id.nordeto.keuangan.ui.namaBulan
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.components.Async
import id.nordeto.keuangan.ui.components.ConfirmState
import id.nordeto.keuangan.ui.components.ErrorBox
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.LoadingBox
import id.nordeto.keuangan.ui.components.SectionTitle
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.StatCard
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.forms.AccountBalanceContent
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed wherever composable
 * content is expected. manage controls the edit and management sections, lihatTransaksi controls
 * the transaction section, and awalBulan is the earliest date counted in the monthly totals.
 */
internal class AccountDetailContent(
    private val padding: PaddingValues,
    private val account: Account,
    private val jenis: String,
    private val pemegang: String,
    private val ctx: ScreenContext,
    private val manage: Boolean,
    private val lihatTransaksi: Boolean,
    private val txLoader: Loader<TransactionList>,
    private val awalBulan: LocalDate,
    private val openedTxn: MutableState<Int?>,
    private val confirm: ConfirmState,
    private val scope: CoroutineScope,
    private val onDeleted: () -> Unit,
    private val kosongkan: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The first padding applies the outer insets outside the scroll area. The padding after
        // verticalScroll adds top and bottom space inside the scrolled content, so it scrolls
        // along with the content.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This shared 16dp side inset is reused by most children and extended where needed,
            // for example rail.fillMaxWidth() for the balance card.
            val rail = Modifier.padding(horizontal = 16.dp)
            if (!account.isActive) {
                InfoPlate(
                    "Akun ini nonaktif: tidak bisa dipakai mencatat. Riwayatnya tetap tersimpan.",
                    rail,
                    Icons.Outlined.VisibilityOff,
                )
            }
            KasHeroCard(
                label = "Saldo sekarang",
                value = rupiah(account.balance),
                caption = "$jenis · $pemegang",
                modifier = rail,
            )
            // Aksi utama satu baris: ubah akun (bila boleh mengelola) dan pindah saldo
            // (siapa pun yang bisa catat).
            val bolehPindah = ctx.canRecord && account.usable
            // The row appears whenever at least one button does. Each button has weight(1f), so a
            // single button fills the row and two buttons share it equally.
            if (manage || bolehPindah) {
                Row(rail, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (manage) {
                        KpOutlinedButton(
                            onClick = { ctx.openForm(FormRequest.EditAccount(account)) },
                            modifier = Modifier.weight(1f),
                        ) { Text("Ubah akun") }
                    }
                    if (bolehPindah) {
                        // Opens the new-transaction form as a "transfer" with this account's id
                        // passed and null in the next argument, titled "Pindah saldo".
                        KpButton(
                            onClick = {
                                ctx.openForm(
                                    FormRequest.NewTransaction(
                                        "transfer", account.id, null,
                                        "Pindah saldo", "Dari ${kasNamaAkun(account)}",
                                    )
                                )
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("Pindah saldo") }
                    }
                }
            }
            // Transaksi akun, bila boleh dilihat.
            if (lihatTransaksi) {
                val list = txLoader.value
                // A null value with a Failed state shows an error box wired to reload. A null
                // value in any other state is treated as still loading.
                if (list == null) {
                    if (txLoader.state is Async.Failed) {
                        ErrorBox("Transaksi akun ini belum termuat.", txLoader.reload, Modifier.height(200.dp))
                    } else {
                        LoadingBox(Modifier.height(160.dp))
                    }
                } else {
                    // Sorts newest date first, and among transactions on the same date the larger
                    // id comes first; both the monthly totals and the latest-five list use this
                    // order.
                    val semua = list.data.sortedWith(
                        compareByDescending<Transaction> { it.date }.thenByDescending { it.id }
                    )
                    // A transaction whose date fails to parse yields null, and null == true is
                    // false, so it is left out. There is no upper bound, so any date on or after
                    // awalBulan counts, including dates in the future.
                    val bulanIni = semua.filter { t ->
                        !t.cancelled && !t.system && parseTanggal(t.date)?.let { !it.isBefore(awalBulan) } == true
                    }
                    // Money in is income booked on this account plus transfers arriving at it. For
                    // example, an "in" of 100 and a transfer of 50 into this account give masuk =
                    // 150.
                    val masuk = bulanIni
                        .filter { t ->
                            (t.type == "in" && t.accountId == account.id) ||
                                (t.type == "transfer" && t.toAccountId == account.id)
                        }
                        .sumOf { it.amount }
                    // A transfer counts as outgoing only when its destination differs from this
                    // account. A transfer from this account back to itself of 20 therefore adds 20
                    // to masuk and nothing to keluar.
                    val keluar = bulanIni
                        .filter { t ->
                            (t.type == "out" && t.accountId == account.id) ||
                                (t.type == "transfer" && t.accountId == account.id &&
                                    t.toAccountId != account.id)
                        }
                        .sumOf { it.amount }
                    // The label keeps only the text before the first space of namaBulan's output.
                    // It is taken from the current month, while the totals are bounded by
                    // awalBulan.
                    val bulan = namaBulan(YearMonth.now()).substringBefore(" ")
                    Row(rail, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StatCard(
                            "Masuk $bulan", "+${rupiah(masuk)}", modifier = Modifier.weight(1f),
                            valueColor = Kp.colors.good,
                        )
                        // The minus sign here is the typographic "−" character rather than a
                        // hyphen, matching the "+" prefix on the income card.
                        StatCard(
                            "Keluar $bulan", "−${rupiah(keluar)}", modifier = Modifier.weight(1f),
                        )
                    }
                    Column {
                        // "Lihat semua" opens the full transaction list filtered to this account's
                        // id, labelled with the account name.
                        SectionTitle(
                            "Transaksi terbaru",
                            rail,
                            actionLabel = "Lihat semua",
                            onAction = {
                                ctx.showTransactions(
                                    TransactionFilter(
                                        accountId = account.id,
                                        label = kasNamaAkun(account),
                                    )
                                )
                            },
                        )
                        // Unlike the totals, this list is not filtered, so cancelled and system
                        // transactions can appear among the five newest.
                        val terbaru = semua.take(5)
                        if (terbaru.isEmpty()) {
                            Text(
                                "Belum ada transaksi dalam tiga bulan terakhir.",
                                color = Kp.colors.muted,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = rail.padding(vertical = 12.dp),
                            )
                        }
                        // A divider is drawn only between rows, never above the first. Tapping a
                        // row stores its id in openedTxn, so whatever observes that holder decides
                        // what opens.
                        terbaru.forEachIndexed { index, t ->
                            if (index > 0) HorizontalDivider(rail, color = Kp.colors.line)
                            TransactionRow(
                                txn = t,
                                onClick = { openedTxn.value = t.id },
                                showRule = true,
                            )
                        }
                    }
                }
            }
            // The balance breakdown is shown whatever the permissions are.
            SoftCard(rail.fillMaxWidth()) {
                AccountBalanceContent(account)
            }
            // This notice appears only for accounts of type "proyek" and points the user to the
            // business and project menu.
            if (account.type == "proyek") {
                InfoPlate(
                    "Dompet ini milik usaha atau proyek «${kasNamaAkun(account)}». " +
                        "Ubah, isi dana, dan selesaikan dari menu Usaha & proyek.",
                    rail,
                    Icons.Outlined.Storefront,
                )
            }
            // Kelola: nonaktifkan/aktifkan dan hapus (selama belum ada transaksi).
            if (manage) {
                Column(rail) {
                    SectionTitle("Kelola akun")
                    if (account.isActive) {
                        // Deactivation requires a zero balance. With any other balance the tap
                        // sets kosongkan to true instead of confirming, and the description
                        // already tells the user this in advance.
                        KasActionRow(
                            icon = Icons.Outlined.VisibilityOff,
                            title = "Nonaktifkan akun",
                            description = if (account.balance == 0L) {
                                "Tidak muncul lagi saat mencatat. Riwayatnya tetap."
                            } else {
                                "Bisa setelah saldonya Rp 0."
                            },
                            onClick = {
                                if (account.balance != 0L) {
                                    kosongkan.value = true
                                } else {
                                    // Once confirmed, ubahStatus is called with false. The
                                    // confirmation text quotes the transaction count so the user
                                    // knows the history is kept.
                                    confirm.ask(
                                        title = "Nonaktifkan ${account.name}?",
                                        text =
                                            "Akun ini tidak bisa dipakai mencatat lagi. " +
                                                "Riwayat ${account.transactionsCount} transaksinya tetap ada di laporan, " +
                                                "dan bisa diaktifkan lagi kapan saja.",
                                        confirmLabel = "Nonaktifkan",
                                    ) { ubahStatus(account, ctx, scope, false) }
                                }
                            },
                        )
                    } else {
                        // Reactivation calls ubahStatus with true right away, with no confirmation
                        // step.
                        KasActionRow(
                            icon = Icons.Outlined.Visibility,
                            title = "Aktifkan lagi",
                            description = "Bisa dipakai mencatat lagi.",
                            onClick = { ubahStatus(account, ctx, scope, true) },
                        )
                    }
                    HorizontalDivider(color = Kp.colors.line)
                    // Deleting is offered only for accounts with no transactions. Otherwise a
                    // disabled row with no onClick suggests deactivating instead, worded by
                    // whether the account is still active.
                    if (account.transactionsCount > 0) {
                        KasActionRow(
                            icon = Icons.Outlined.DeleteOutline,
                            title = "Hapus tidak tersedia",
                            description =
                                "Sudah punya ${account.transactionsCount} transaksi. " +
                                    if (account.isActive) "Nonaktifkan saja." else "Biarkan nonaktif saja.",
                            nada = KasNada.Mati,
                        )
                    } else {
                        // Deletion always goes through a confirmation marked as dangerous.
                        KasActionRow(
                            icon = Icons.Outlined.DeleteOutline,
                            title = "Hapus akun",
                            description = "Hanya bisa selama belum ada transaksi.",
                            nada = KasNada.Bahaya,
                            onClick = {
                                confirm.ask(
                                    title = "Hapus ${account.name}?",
                                    text = "Akun ini dihapus permanen. Hanya bisa selama belum ada transaksi.",
                                    confirmLabel = "Hapus",
                                    danger = true,
                                ) {
                                    // The read-only check runs only after the user confirms. In
                                    // read-only mode a notice is shown instead; otherwise
                                    // onDeleted runs in a coroutine in the given scope.
                                    if (ctx.readOnly) {
                                        ctx.notify("Langganan berakhir — data hanya bisa dibaca.")
                                    } else scope.launch { onDeleted() }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}
