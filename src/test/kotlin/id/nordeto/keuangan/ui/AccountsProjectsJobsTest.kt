/*
 * Drives the account and project screens through Compose UI tests. Accounts, projects, categories
 * and transactions are seeded through the server's API before a screen is opened from the
 * launcher. Each test waits for the expected labels and amounts. Where money moves, it also reads
 * balances straight from the server's state under its lock, so the screen and the stored figures
 * are checked together. The seeding helpers embed today's ISO date and return the created record's
 * id, which later helpers take as account, category or project references, so seeding has to
 * follow that order.
 */
package id.nordeto.keuangan.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import id.nordeto.keuangan.AppTest
import id.nordeto.keuangan.standin.balance
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Accounts (A1-A7) and projects (P1-P8) from the launcher against the stand-in server. */
@Config(qualifiers = "w411dp-h891dp")
class AccountsProjectsJobsTest : AppTest() {
    private val today = LocalDate.now().toString()

    /**
     * The value returned by created is what later JSON passes as account_id. opening is in whole
     * rupiah, e.g. 2_000_000 is shown as Rp 2.000.000.
     */
    private fun account(name: String, type: String, opening: Long) = created(
        "POST", "accounts",
        """{"name":"$name","type":"$type","owner_id":null,"note":null,"opening_balance":$opening,"opening_date":"$today"}""",
    )

    /**
     * Without from, the JSON carries fund_account_id null and, by default, fund_amount 0. With
     * both, the fund leaves that account and lands in a wallet account named "Proyek: <name>",
     * which later tests read by that name.
     */
    private fun project(name: String, fund: Long = 0, from: Int? = null) = created(
        "POST", "projects",
        """{"name":"$name","client":null,"note":null,"started_on":"$today","fund_amount":$fund,"fund_account_id":$from}""",
    )

    private fun category(name: String, kind: String) = created(
        "POST", "categories", """{"name":"$name","kind":"$kind","group_id":null,"is_active":true}""",
    )

    /**
     * to stays null except for transfers, and category may be null, so a transfer is posted with
     * no category. The note goes into the JSON string as it is.
     */
    private fun txn(type: String, amount: Long, account: Int, category: Int?, note: String, to: Int? = null) = created(
        "POST", "transactions",
        """{"type":"$type","date":"$today","amount":$amount,"account_id":$account,"to_account_id":$to,"category_id":$category,"note":"$note"}""",
    )

    @Test
    fun accountsAreGroupedByTypeWithTotals() {
        // Worked totals: 2,000,000 + 1,500,000 + 250,000 = 3,750,000 overall across three active
        // accounts. The two bank accounts alone give 3,500,000 for their group.
        account("BCA Utama", "bank", 2_000_000)
        account("Mandiri Gaji", "bank", 1_500_000)
        account("Dompet Budi", "tunai", 250_000)
        open("Akun & dompet")
        waitForText("Total saldo")
        waitForText("Rp 3.750.000")
        waitForText("3 akun aktif")
        waitForText("Rekening bank")
        waitForText("Rp 3.500.000")
        waitForText("Dompet / uang tunai")
    }

    @Test
    fun accountDetailShowsTheMonthAndOpensAllTransactions() {
        // The cash account starts at 0, so its month shows only the 300,000 transfer as incoming.
        // The bank account shows 45,000 + 300,000 = 345,000 going out, so the transfer counts as
        // outflow on the sending side.
        val bca = account("BCA Utama", "bank", 2_000_000)
        val dompet = account("Dompet Budi", "tunai", 0)
        val makan = category("Makan Siang", "out")
        txn("out", 45_000, bca, makan, "Soto ayam")
        txn("transfer", 300_000, bca, null, "Uang saku", to = dompet)
        open("Akun & dompet")
        tap("Dompet Budi")
        waitForText("Masuk ")
        waitForText("+Rp 300.000")
        tapIcon("Kembali")
        tap("BCA Utama")
        waitForText("−Rp 345.000")
        waitForText("Soto ayam")
        tap("Lihat semua")
        waitForText("BCA Utama")
        waitForText("Soto ayam")
    }

    @Test
    fun addAccountRefusesABlankNameThenSavesWithOpeningBalance() {
        open("Akun & dompet")
        waitForText("Belum ada akun")
        tap("Tambah")
        tap("Simpan akun")
        waitForText("Isi nama akunnya.")
        type(0, "BCA Utama")
        tap("Simpan akun")
        waitForText("Isi saldo awal (tulis 0 bila kosong).")
        field("Saldo awal").performTextInput("1500000")
        tap("Simpan akun")
        waitForText("Akun BCA Utama tersimpan.")
        waitForText("Rp 1.500.000")
        tap("BCA Utama")
        tap("Ubah akun")
        type(0, "BCA Keluarga")
        tap("Simpan perubahan")
        waitForText("Perubahan BCA Keluarga tersimpan.")
        // server.state is read under its own monitor so the server's thread cannot change the
        // lists mid-read. Exactly one name after the rename shows that the edit changed the
        // account rather than adding a new one.
        val names = synchronized(server.state) { server.state.families.flatMap { f -> f.accounts.map { it.name } } }
        assertEquals(listOf("BCA Keluarga"), names)
    }

    @Test
    fun deactivateOnlyAtZeroThenReactivate() {
        account("BCA Utama", "bank", 100_000)
        account("Dompet Lama", "tunai", 0)
        open("Akun & dompet")
        tap("BCA Utama")
        tap("Nonaktifkan akun")
        waitForText("Kosongkan saldonya dulu")
        tapIcon("Kembali")
        tap("Dompet Lama")
        tap("Nonaktifkan akun")
        tap("Nonaktifkan")
        waitForText("Dompet Lama dinonaktifkan.")
        tap("Aktifkan lagi")
        waitForText("Dompet Lama aktif lagi.")
    }

    @Test
    fun deleteAnAccountWithoutTransactions() {
        account("BCA Utama", "bank", 0)
        account("Dompet Lama", "tunai", 0)
        open("Akun & dompet")
        tap("Dompet Lama")
        tap("Hapus akun")
        tap("Hapus")
        waitForText("Akun Dompet Lama dihapus.")
        val names = synchronized(server.state) { server.state.families.flatMap { f -> f.accounts.map { it.name } } }
        assertEquals(listOf("BCA Utama"), names)
    }

    @Test
    fun moveMoneyBetweenAccounts() {
        account("BCA Utama", "bank", 1_000_000)
        account("Dompet Budi", "tunai", 0)
        open("Akun & dompet")
        tap("BCA Utama")
        tap("Pindah saldo")
        // The keypad builds 2, 0, 0 and then 000, giving 200000, shown as Rp 200.000.
        tap("2"); tap("0"); tap("0"); tap("000")
        tap("Pilih akun tujuan")
        tap("Dompet Budi", substring = true)
        tap("Simpan")
        tap("Selesai")
        waitForText("Rp 200.000")
        assertEquals(200_000L, balance("Dompet Budi"))
    }

    @Test
    fun projectsListAndDetail() {
        // One project is funded with 1,000,000 and the other is finished through the API, so each
        // status group counts one.
        val bca = account("BCA Utama", "bank", 5_000_000)
        project("Warung Kopi", 1_000_000, bca)
        val selesai = project("Katering Lebaran")
        api("POST", "projects/$selesai/finish", "{}")
        open("Usaha & proyek")
        waitForText("Berjalan · 1")
        waitForText("Selesai · 1")
        waitForText("Rp 1.000.000")
        tap("Warung Kopi")
        waitForText("Sisa dana")
        waitForText("Dana diisi Rp 1.000.000")
    }

    /** Opens a dropdown field; a field the touch can't reach is opened through its click action. */
    private fun openDropdown(label: String) {
        runCatching { field(label).performScrollTo() }
        runCatching { field(label).performClick() }.onFailure { field(label).performSemanticsAction(SemanticsActions.OnClick) }
        compose.waitForIdle()
    }

    /**
     * !! fails if no family exists for that username. Every use in this class sits inside a lock
     * on server.state.
     */
    private val family get() = server.state.familyOf("budi")!!

    /** Current balance of the account named [name], as the server computes it. */
    private fun balance(name: String): Long = synchronized(server.state) {
        // first throws NoSuchElementException when no account has that name. A project's wallet is
        // found by its account name, e.g. "Proyek: Warung Kopi".
        family.let { f -> f.balance(f.accounts.first { it.name == name }) }
    }

    @Test
    fun recordProjectIncomeAndExpense() {
        val bca = account("BCA Utama", "bank", 5_000_000)
        category("Penjualan", "in")
        category("Bahan Baku", "out")
        project("Warung Kopi", 1_000_000, bca)
        open("Usaha & proyek")
        tap("Warung Kopi")
        tap("Masuk")
        tap("3"); tap("0"); tap("0"); tap("000")
        tap("Selesai isi nominal")
        // More than one node carries the text "Kategori", and the last of them is the one clicked
        // to open the picker.
        compose.onAllNodesWithText("Kategori").onLast().performClick()
        tap("Penjualan")
        tap("Simpan")
        tap("Selesai")
        tap("Keluar")
        tap("1"); tap("0"); tap("0"); tap("000")
        tap("Selesai isi nominal")
        compose.onAllNodesWithText("Kategori").onLast().performClick()
        tap("Bahan Baku")
        tap("Simpan")
        tap("Selesai")
        waitForText("+Rp 300.000")
        waitForText("−Rp 100.000")
        // 1,000,000 funding + 300,000 income − 100,000 expense = 1,200,000 in the project wallet.
        assertEquals(1_200_000L, balance("Proyek: Warung Kopi"))
    }

    @Test
    fun fundAndWithdrawTheProjectWallet() {
        val bca = account("BCA Utama", "bank", 5_000_000)
        project("Warung Kopi", 1_000_000, bca)
        open("Usaha & proyek")
        tap("Warung Kopi")
        tap("Isi dana")
        tap("5"); tap("0"); tap("0"); tap("000")
        tap("Simpan")
        tap("Selesai")
        tap("Tarik dana")
        tap("2"); tap("0"); tap("0"); tap("000")
        tap("Pilih akun tujuan")
        tap("BCA Utama", substring = true)
        tap("Simpan")
        tap("Selesai")
        waitForText("Dana diisi Rp 1.500.000 · ditarik Rp 200.000")
        // Wallet: 1,000,000 + 500,000 − 200,000 = 1,300,000. Bank: 5,000,000 − 1,000,000 − 500,000
        // + 200,000 = 3,700,000.
        assertEquals(1_300_000L, balance("Proyek: Warung Kopi"))
        assertEquals(3_700_000L, balance("BCA Utama"))
    }

    @Test
    fun finishWithABalanceToATargetThenAnEmptyOneByConfirming() {
        val bca = account("BCA Utama", "bank", 5_000_000)
        project("Warung Kopi", 1_000_000, bca)
        project("Jasa Titip")
        open("Usaha & proyek")
        tap("Warung Kopi")
        tap("Selesaikan")
        // Pressing finish before any target is chosen brings up the prompt for a receiving
        // account. The second press, after the bank account is picked, goes through.
        tap("Selesaikan & pindahkan Rp 1.000.000")
        waitForText("Pilih akun penampung sisanya.")
        tap("BCA Utama")
        tap("Selesaikan & pindahkan Rp 1.000.000")
        waitForText("Warung Kopi selesai · hasil")
        // The 1,000,000 left in the wallet returns to the bank, which is back at its opening
        // 5,000,000.
        assertEquals(5_000_000L, balance("BCA Utama"))
        tapIcon("Kembali")
        tap("Jasa Titip")
        // A project with an empty wallet needs no target and asks for confirmation instead.
        tap("Selesaikan")
        waitForText("Selesaikan Jasa Titip?")
        tap("Selesaikan")
        waitForText("Jasa Titip selesai · hasil")
        synchronized(server.state) { assertTrue(family.projects.all { it.status == "selesai" }) }
    }

    @Test
    fun reopenAFinishedProject() {
        project("Warung Kopi")
        val selesai = project("Katering Lebaran")
        // Only one of the two projects is finished, so finding all of them active afterwards shows
        // the reopen took effect.
        api("POST", "projects/$selesai/finish", "{}")
        open("Usaha & proyek")
        tap("Katering Lebaran")
        tap("Buka Lagi")
        waitForText("Katering Lebaran dibuka lagi.")
        synchronized(server.state) { assertTrue(family.projects.all { it.status == "aktif" }) }
    }

    @Test
    fun deleteAProjectWithoutTransactions() {
        project("Warung Kopi")
        project("Jasa Titip")
        open("Usaha & proyek")
        tap("Jasa Titip")
        tap("Hapus usaha")
        tap("Hapus")
        waitForText("Jasa Titip dihapus.")
        synchronized(server.state) { assertEquals(listOf("Warung Kopi"), family.projects.map { it.name }) }
    }

    // ---- Rules and error paths the jobs rest on --------------------------------------------------

    @Test
    fun usedAccountCannotBeDeletedAndInactiveOnesGroupApartWithoutTotal() {
        // The 40,000 expense marks the bank account as used. The other account is switched off
        // through PUT with is_active false, leaving one active account.
        val bca = account("BCA Utama", "bank", 1_000_000)
        val lama = account("Dompet Lama", "tunai", 0)
        txn("out", 40_000, bca, category("Makan Siang", "out"), "Soto ayam")
        api("PUT", "accounts/$lama", """{"name":"Dompet Lama","type":"tunai","owner_id":null,"note":null,"is_active":false}""")
        open("Akun & dompet")
        waitForText("Tidak bisa dipakai mencatat.")
        waitForText("1 akun aktif")
        tap("BCA Utama")
        waitForText("Sudah punya 1 transaksi. Nonaktifkan saja.")
        // The delete action has to be absent from the tree, not merely disabled.
        assertTrue(compose.onAllNodesWithText("Hapus akun").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun monthTotalsLeaveOutCancelledTransactions() {
        val bca = account("BCA Utama", "bank", 1_000_000)
        val makan = category("Makan Siang", "out")
        txn("out", 100_000, bca, makan, "Soto ayam")
        val batal = txn("out", 50_000, bca, makan, "Salah catat")
        // The 50,000 transaction is cancelled but still listed, and the month total shows 100,000,
        // not 150,000.
        api("POST", "transactions/$batal/cancel", """{"date":"$today"}""")
        open("Akun & dompet")
        tap("BCA Utama")
        waitForText("Salah catat")
        waitForText("−Rp 100.000")
    }

    @Test
    fun projectWithTransactionsCannotBeDeleted() {
        val bca = account("BCA Utama", "bank", 5_000_000)
        // Funding the project from an account records one transaction, and that alone blocks
        // deletion.
        project("Warung Kopi", 1_000_000, bca)
        open("Usaha & proyek")
        tap("Warung Kopi")
        waitForText("Sudah punya 1 transaksi.")
        assertTrue(compose.onAllNodesWithText("Hapus usaha").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun createAProjectFundedFromAnAccountThenEditIt() {
        account("BCA Utama", "bank", 5_000_000)
        open("Usaha & proyek")
        tap("Tambah")
        type(0, "Warung Kopi")
        field("Jumlah").performTextInput("750000")
        compose.waitForIdle()
        compose.onAllNodesWithText("Diambil dari akun").onLast().tap()
        compose.waitForIdle()
        tap("BCA Utama")
        tap("Buat usaha / proyek")
        waitForText("Warung Kopi dibuat.")
        // 750,000 leaves the bank for the new wallet: 5,000,000 − 750,000 = 4,250,000.
        assertEquals(750_000L, balance("Proyek: Warung Kopi"))
        assertEquals(4_250_000L, balance("BCA Utama"))
        tap("Warung Kopi")
        tap("Ubah usaha")
        type(0, "Warung Kopi Senja")
        tap("Simpan perubahan")
        waitForText("Perubahan Warung Kopi Senja tersimpan.")
    }
}
