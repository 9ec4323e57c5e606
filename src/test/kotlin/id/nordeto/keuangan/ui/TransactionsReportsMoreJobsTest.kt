/*
 * Exercises the transaction form with its keypad and success panel, the CSV export, and the
 * report's period picker and drill-downs against a seeded family. seed fills the fields dompet,
 * bank and makan with ids returned by created, and every balance the tests wait for follows from
 * its numbers. The cash wallet opens at 500,000 and loses 75,000 today and 40,000 on the first of
 * last month, leaving 385,000; the bank opens at 2,000,000. Each test calls seed before anything
 * that reads those fields, which stay 0 until it runs.
 */
package id.nordeto.keuangan.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import id.nordeto.keuangan.AppTest
import id.nordeto.keuangan.ui.screens.Periode
import id.nordeto.keuangan.ui.screens.rentang
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Jobs T3, T4, T6, R1, R3, R4 from the launcher against the stand-in server: a family with two
 * wallets of budi's, two categories, and transactions this month and last month.
 */
@Config(qualifiers = "w411dp-h891dp")
class TransactionsReportsMoreJobsTest : AppTest() {
    /**
     * This is kept as a LocalDate so seed and the assertions can shift it by months and days; its
     * toString goes into the JSON.
     */
    private val today = LocalDate.now()
    /**
     * These ids are set by seed, and r4 reuses dompet and makan to post one more expense on the
     * same wallet and category.
     */
    private var dompet = 0
    private var bank = 0
    private var makan = 0

    private fun seed() {
        // The user id is read from the server state under its lock, so both accounts are created
        // with that user as owner_id.
        val budi = synchronized(server.state) { server.state.userByUsername("budi")!!.id }
        // An opening date two months back keeps the transactions of both this month and last month
        // on or after each account's opening.
        fun account(name: String, type: String, opening: Long) = created(
            "POST", "accounts",
            """{"name":"$name","type":"$type","owner_id":$budi,"note":null,"opening_balance":$opening,"opening_date":"${today.minusMonths(2)}"}""",
        )
        dompet = account("Dompet Budi", "tunai", 500000)
        bank = account("Tabungan Bank", "bank", 2000000)
        fun category(name: String, kind: String) = created(
            "POST", "categories", """{"name":"$name","kind":"$kind","group_id":null,"is_active":true}""",
        )
        makan = category("Jajan Pasar", "out")
        category("Bonus Proyek", "in")
        fun out(date: LocalDate, amount: Long, note: String) = created(
            "POST", "transactions",
            """{"type":"out","date":"$date","amount":$amount,"account_id":$dompet,"to_account_id":null,"category_id":$makan,"note":"$note"}""",
        )
        out(today, 75000, "Belanja pasar")
        // Day 1 of last month puts this expense only in periods that reach back a month, such as
        // the three-month report.
        out(today.minusMonths(1).withDayOfMonth(1), 40000, "Belanja bulan lalu")
    }

    private fun openForm() {
        tab("Transaksi")
        compose.onAllNodesWithText("Catat").onFirst().performClick()
        waitForText("Catat transaksi")
    }

    /**
     * Keypad keys are tapped by label in order. "000" adds three zeros, so "5", "0", "000" enters
     * 50,000.
     */
    private fun amount(vararg keys: String) = keys.forEach { tap(it) }

    @Test
    fun t3_recordOutWithEveryField_thenInAgain_thenATransfer() {
        seed()
        openForm()
        amount("5", "0", "000")
        tap("Selesai isi nominal")
        // The category field opens its picker when pressed.
        compose.onAllNodesWithText("Kategori").onLast().performClick()
        tap("Jajan Pasar")
        tap("Hari ini")
        // The final assertion expects the saved record to carry yesterday's date after these two
        // taps.
        tap("Kemarin")
        field("Keterangan").performTextInput("Sayur")
        tap("Simpan")
        waitForText("Pengeluaran tercatat")
        waitForText("Saldo sekarang")
        // 335,000 is the 385,000 left after seed minus the 50,000 just spent.
        waitForText("Rp 335.000")
        tap("Catat lagi")
        // Money in: the same form again, with fresh balances.
        tap("Pemasukan")
        amount("2", "000")
        tap("Selesai isi nominal")
        compose.onAllNodesWithText("Kategori").onLast().performClick()
        tap("Bonus Proyek")
        // The income ends up on the bank account, so its balance is 2,000,000 + 2,000 = 2,002,000.
        tap("Dompet Budi")
        tap("Tabungan Bank")
        tap("Simpan")
        waitForText("Pemasukan tercatat")
        waitForText("Rp 2.002.000")
        tap("Catat lagi")
        tap("Pindah saldo")
        // The form loads the balances again after a save; the success panel counts from them.
        waitForText("Rp 2.002.000")
        // 10,000 moves from the bank to the wallet: 2,002,000 − 10,000 = 1,992,000 and 335,000 +
        // 10,000 = 345,000.
        amount("1", "0", "000")
        tap("Selesai isi nominal")
        tap("Pilih akun tujuan")
        tap("Dompet Budi")
        tap("Simpan")
        waitForText("Pindah saldo tercatat")
        waitForText("Tabungan Bank → Dompet Budi")
        waitForText("Rp 1.992.000")
        waitForText("Rp 345.000")
        // The record is read from the server state under its lock, so the first save's type,
        // amount and date are checked on the server itself.
        val sayur = synchronized(server.state) { server.state.familyOf("budi")!!.transactions.first { it.note == "Sayur" } }
        assertEquals(listOf("out", 50000L, today.minusDays(1)), listOf(sayur.type, sayur.amount, sayur.date))
    }

    @Test
    fun t3_aTransferWithoutDestinationIsRefused() {
        seed()
        openForm()
        tap("Pindah saldo")
        amount("1", "000")
        tap("Selesai isi nominal")
        tap("Simpan")
        // A transfer with an amount but no destination account is refused before saving.
        waitForText("Pilih akun tujuannya dulu.")
    }

    @Test
    fun t4_recordASimilarOne() {
        seed()
        tab("Transaksi")
        // Waits until a scrollable list exists, because performScrollToNode needs that node
        // present.
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Belanja pasar"))
        compose.onAllNodesWithText("Belanja pasar").onFirst().performClick()
        tap("Buat transaksi serupa")
        // The form opens with the amount, category, account and note of the one shown.
        waitForText("Salah catat? Batalkan dari rincian transaksi")
        // The copied form carries the original 75,000. Saving it again leaves 385,000 − 75,000 =
        // 310,000 in the wallet.
        waitForText("Rp 75.000")
        tap("Simpan")
        waitForText("Pengeluaran tercatat")
        waitForText("Jajan Pasar · Belanja pasar")
        waitForText("Rp 310.000")
    }

    @Test
    fun t6_exportAMonthWithDataOpensTheShareSheet() {
        seed()
        tab("Transaksi")
        waitForText("Belanja pasar")
        val csv = sharedCsv { compose.onAllNodesWithContentDescription("Ekspor CSV").onFirst().performClick() }
        assertTrue(csv, csv.startsWith("\uFEFF") && csv.contains("Belanja pasar"))
    }

    @Test
    fun r1_threeMonthsYearAndCustomPeriodWithComparison() {
        seed()
        tab("Laporan")
        waitForText("Jajan Pasar")
        // Period labels are taken from Periode itself, so the taps follow the current month rather
        // than fixed text.
        tap(Periode.bulanan(YearMonth.now()).label)
        tap("3 bulan terakhir")
        waitForText("Rentang tanggal yang sama, 3 bulan sebelumnya")
        // Three months cover both expenses: 75,000 + 40,000 = 115,000.
        waitForText("Rp 115.000")
        tap(Periode.tigaBulan().label)
        tap("Tahun ini")
        waitForText("Rentang tanggal yang sama tahun lalu")
        tap("Tahun ${today.year}")
        tap("Pakai rentang ini")
        // The expected range text runs from the first day of this month to today, formatted by the
        // same rentang the screen uses.
        waitForText(rentang(YearMonth.now().atDay(1), today))
        // A custom range takes the server's previous period of the same width.
        waitForText("Dibanding 20")
        waitForText("Rp 75.000")
    }

    @Test
    fun r3_drillIntoACategoryAndAHolderThenSeeThemInTransactions() {
        seed()
        tab("Laporan")
        tap("Jajan Pasar")
        waitForText("Belanja pasar")
        // The category drill-down opens Transaksi filtered to that category, which this month
        // holds only the single 75,000 expense.
        tap("Lihat di Transaksi")
        waitForText("Jajan Pasar")
        waitForText("1 transaksi")
        tab("Laporan")
        tap("Pemegang")
        tap("Budi Santoso (Anda)")
        waitForText("Belanja pasar")
        tap("Lihat di Transaksi")
        waitForText("Budi Santoso")
    }

    @Test
    fun r4_reloadShowsNewDataAndShareOpensTheSheet() {
        seed()
        tab("Laporan")
        waitForText("Rp 75.000")
        // This is posted straight to the server while the report stays open. The screen changes
        // only after "Muat ulang", and then shows 75,000 + 25,000 = 100,000.
        created(
            "POST", "transactions",
            """{"type":"out","date":"$today","amount":25000,"account_id":$dompet,"to_account_id":null,"category_id":$makan,"note":"Parkir"}""",
        )
        compose.onAllNodesWithContentDescription("Muat ulang").onFirst().performClick()
        waitForText("Rp 100.000")
        compose.onAllNodesWithContentDescription("Bagikan").onFirst().performClick()
        waitForText("Bagikan laporan")
        val csv = sharedCsv { tap("Ringkasan ${Periode.bulanan(YearMonth.now()).label}") }
        // The summary CSV separates label and amount with ";" and writes the amount without
        // grouping dots.
        assertTrue(csv, csv.contains("Pengeluaran;100000"))
        // The transactions arrive after the sheet has closed.
        compose.onAllNodesWithContentDescription("Bagikan").onFirst().performClick()
        val rows = sharedCsv { tap("Transaksi ${Periode.bulanan(YearMonth.now()).label}") }
        assertTrue(rows, rows.contains("Belanja pasar") && rows.contains("Parkir"))
    }
}
