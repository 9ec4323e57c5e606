/*
 * Exercises the bill and debt screens. seedBase posts a wallet holding 5,000,000, one expense
 * category and one income category, and the bill and loan helpers embed those ids, so seedBase
 * must run first in each test. Bills repeat monthly from a given start date. Loans are fixed at a
 * 3,000,000 principal repaid in three instalments of 1,100,000, which sets the amounts the tests
 * look for. Screens are reached from the launcher, driven by taps and field input, and checked
 * both on screen and in the server's state read under a lock on server.state.
 */
package id.nordeto.keuangan.ui

import id.nordeto.keuangan.AppTest
import java.time.LocalDate
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Jobs B1-B7 (recurring bills) and D1-D8 (debts and receivables) from the launcher against the
 * stand-in server, with bills, debts, a wallet and categories seeded through its API.
 */
@Config(qualifiers = "w411dp-h891dp")
class BillsDebtsJobsTest : AppTest() {
    private val today = LocalDate.now()
    /**
     * These ids stay 0 until seedBase sets them.
     */
    private var wallet = 0
    private var listrikCat = 0
    private var sewaCat = 0

    /**
     * single throws unless the server holds exactly one family. Every caller here reads it inside
     * a lock on server.state.
     */
    private fun family() = server.state.families.single()

    private fun seedBase() {
        wallet = created(
            "POST", "accounts",
            """{"name":"Dompet Budi","type":"tunai","owner_id":null,"note":null,"opening_balance":5000000,"opening_date":"$today"}""",
        )
        listrikCat = created("POST", "categories", """{"name":"Listrik Rumah","kind":"out","group_id":null,"is_active":true}""")
        sewaCat = created("POST", "categories", """{"name":"Sewa Kamar","kind":"in","group_id":null,"is_active":true}""")
    }

    /**
     * The category follows kind: out takes the expense category and anything else takes the income
     * one. every_months 1 puts each period one month after the previous one.
     */
    private fun bill(name: String, startsOn: LocalDate, amount: Long = 150000, kind: String = "out"): Int = created(
        "POST", "bills",
        """{"name":"$name","kind":"$kind","category_id":${if (kind == "out") listrikCat else sewaCat},"account_id":$wallet,
           "amount":$amount,"every_months":1,"starts_on":"$startsOn","ends_on":null,"note":null}""",
    )

    /**
     * Repayment totals 3 × 1,100,000 = 3,300,000, which is 300,000 above principal, or 100,000 per
     * instalment. The first instalment falls due in three days. Payable takes the expense category
     * and receivable the income one, and record_cash ties the loan to the wallet.
     */
    private fun loan(who: String, kind: String = "payable"): Int = created(
        "POST", "debts",
        """{"kind":"$kind","mode":"loan","counterparty":"$who","note":null,"principal":3000000,"installments":3,
           "installment_amount":1100000,"every_months":1,"first_due_on":"${today.plusDays(3)}","started_on":"$today",
           "category_id":${if (kind == "payable") listrikCat else sewaCat},"record_cash":true,"account_id":$wallet}""",
    )

    /**
     * Waits for a label of the detail screen so the following steps do not run against the list.
     */
    private fun openBill(name: String) {
        open("Tagihan rutin")
        tap(name)
        waitForText("Periode")
    }

    private fun openDebt(who: String) {
        open("Hutang & piutang")
        tap(who)
        waitForText("Pembayaran")
    }

    /** Picks [name] in the (read-only) category field, pressed by its [label]. */
    private fun pickCategory(label: String, name: String) {
        waitForText(label)
        // The label can appear more than once, and the last matching node is the one tapped.
        compose.onAllNodesWithText(label).onLast().tap()
        tap(name)
    }

    private fun menu(item: String) {
        // The last overflow button described as "Aksi" is pressed, and then its menu entry.
        compose.onAllNodesWithContentDescription("Aksi").onLast().performClick()
        tap(item)
    }

    // ---- Jobs --------------------------------------------------------------------------------------

    @Test
    fun b1BillsAreGroupedByUrgency() {
        // Expected groups: started ten days ago and unpaid is overdue; due in three days is soon;
        // five days old and paid through the API is settled for this period; twenty days ahead is
        // later; switched off by PUT is inactive. Each group label must show a count of one.
        seedBase()
        bill("Air PDAM", today.minusDays(10))
        bill("Internet Rumah", today.plusDays(3))
        val paid = bill("Iuran RT", today.minusDays(5), 50000)
        api("POST", "bills/$paid/pay", """{"due_on":"${today.minusDays(5)}","amount":50000,"account_id":$wallet,"date":"$today","note":null}""")
        bill("Asuransi", today.plusDays(20))
        val off = bill("Langganan TV", today.plusDays(20))
        api("PUT", "bills/$off", """{"name":"Langganan TV","kind":"out","category_id":$listrikCat,"account_id":$wallet,"amount":150000,
            "every_months":1,"starts_on":"${today.plusDays(20)}","ends_on":null,"note":null,"is_active":false}""")
        open("Tagihan rutin")
        waitForText("Lewat jatuh tempo · 1")
        waitForText("Segera jatuh tempo · 1")
        waitForText("Lunas periode ini · 1")
        waitForText("Berikutnya · 1")
        waitForText("Nonaktif · 1")
    }

    @Test
    fun b2DetailShowsItsPeriods() {
        seedBase()
        // Started a month ago, so periods for last month, this month and next month are listed,
        // and the past unpaid one is marked "Lewat".
        bill("Air PDAM", today.minusMonths(1))
        bill("Internet Rumah", today.plusDays(3))
        openBill("Air PDAM")
        waitForText(tanggal(today.minusMonths(1).toString()))
        waitForText(tanggal(today.toString()))
        waitForText(tanggal(today.plusMonths(1).toString()))
        waitForText("Lewat")
    }

    @Test
    fun b3EditBill() {
        seedBase()
        bill("Air PDAM", today.plusDays(3))
        bill("Internet Rumah", today.plusDays(5))
        openBill("Air PDAM")
        menu("Ubah")
        waitForText("Nama tagihan")
        field("Nama tagihan").performTextClearance()
        field("Nama tagihan").performTextInput("Air Bersih")
        tap("Simpan perubahan")
        waitForText("Perubahan Air Bersih tersimpan.")
    }

    @Test
    fun b4PayAPeriodAndSeeTheTransaction() {
        seedBase()
        bill("Air PDAM", today.plusDays(3))
        bill("Internet Rumah", today.plusDays(20), 300000)
        open("Tagihan rutin")
        waitForText("Segera jatuh tempo · 1")
        compose.onAllNodesWithText("Bayar")[0].performClick()
        waitForText("Aliran dana")
        tap("Bayar Rp 150.000")
        waitForText("dibayar Rp 150.000")
        // Exactly one 150,000 transaction exists, and it was posted to the wallet given as the
        // bill's account.
        synchronized(server.state) {
            val paid = family().transactions.single { it.amount == 150000L }
            assertEquals(wallet, paid.accountId)
        }
        // The payment also shows up in the transaction list under the bill's name.
        tab("Transaksi")
        waitForText("Air PDAM")
    }

    @Test
    fun b5SkipAndUnskipAPeriod() {
        seedBase()
        bill("Air PDAM", today.plusDays(3))
        bill("Internet Rumah", today.plusDays(5))
        openBill("Air PDAM")
        // The two periods are the one due in three days and the one a month after it.
        val first = today.plusDays(3)
        val second = first.plusMonths(1)
        for (period in listOf(first, second)) {
            tap("Lewati periode ${tanggalSingkat(period.toString())}")
            tap("Lewati periode")
            waitForText("Periode ${tanggal(period.toString())} Air PDAM dilewati.")
        }
        // The last "Batal lewati" is the earlier period; the later one stays listed, still skipped.
        tap("Batal lewati")
        waitForText("Periode ${tanggal(first.toString())} dibuka lagi.")
        waitFor("the later period still skipped") { compose.onAllNodesWithText("Batal lewati").fetchSemanticsNodes().size == 1 }
        waitForText(tanggal(second.toString()))
        // Only the later period's date remains in the bill's records, so unskipping removed the
        // earlier record.
        synchronized(server.state) { assertEquals(listOf(second), family().bills.first { it.name == "Air PDAM" }.records.keys.toList()) }
    }

    @Test
    fun b6DeactivateAndReactivate() {
        seedBase()
        bill("Air PDAM", today.plusDays(3))
        bill("Internet Rumah", today.plusDays(5))
        openBill("Air PDAM")
        tap("Nonaktifkan tagihan")
        tap("Nonaktifkan")
        waitForText("Tagihan Air PDAM dinonaktifkan.")
        tap("Aktifkan lagi")
        waitForText("Tagihan Air PDAM aktif lagi.")
    }

    @Test
    fun b7DeleteBill() {
        seedBase()
        bill("Air PDAM", today.plusDays(3))
        bill("Internet Rumah", today.plusDays(5))
        openBill("Air PDAM")
        tap("Hapus tagihan")
        tap("Hapus")
        waitForText("Tagihan Air PDAM dihapus.")
        // The other bill remains, so deletion touched only the chosen one.
        synchronized(server.state) { assertEquals(listOf("Internet Rumah"), family().bills.map { it.name }) }
    }

    @Test
    fun d1DebtsAndReceivablesApart() {
        seedBase()
        // A payable and a receivable land on separate tabs, each with its own running total.
        loan("Bank Sejahtera")
        loan("Adik Rina", "receivable")
        open("Hutang & piutang")
        waitForText("Total hutang berjalan")
        waitForText("Bank Sejahtera")
        tap("Piutang")
        waitForText("Total piutang berjalan")
        waitForText("Adik Rina")
    }

    @Test
    fun d2DetailShowsInstallmentsAndPayments() {
        seedBase()
        val id = loan("Bank Sejahtera")
        loan("Koperasi")
        // One full instalment of 1,100,000 is paid, so the detail lists the remaining ones.
        api("POST", "debts/$id/payments", """{"amount":1100000,"account_id":$wallet,"date":"$today","note":null}""")
        // Koperasi's first installment is due in 3 days: Beranda and Kalender join its parts once.
        tab("Laporan")
        tab("Beranda")
        waitForText("Hutang · cicilan 1/3 · 3 hari lagi", substring = false)
        open("Kalender")
        waitForText("Hutang · 1/3", substring = false)
        openDebt("Bank Sejahtera")
        waitForText("Cicilan 3 · ")
        // Per instalment: 3,000,000 / 3 = 1,000,000 principal and 1,100,000 − 1,000,000 = 100,000
        // interest.
        waitForText("pokok Rp 1.000.000 · bunga Rp 100.000")
        waitForText("3× Rp 1.100.000 tiap bulan")
    }

    @Test
    fun d3RecordALoanWithInstallmentsAndAOneOffCreditInThreeSteps() {
        seedBase()
        open("Hutang & piutang")
        tap("Catat hutang")
        waitForText("Jenis dan pihaknya")
        field("Berutang kepada").performTextInput("Bank Sejahtera")
        tap("Lanjut")
        waitForText("Jumlah dan pelunasan")
        field("Pokok pinjaman").performTextInput("3000000")
        field("Per cicilan").performTextInput("1100000")
        field("Berapa kali").performTextInput("3")
        // With 3 × 1,100,000 = 3,300,000 against 3,000,000, the form shows the 300,000 difference
        // before moving on.
        waitForText("Rp 300.000")
        tap("Lanjut")
        waitForText("Tanggal dan pencatatan")
        pickCategory("Kategori bunga/biaya", "Listrik Rumah")
        tap("Simpan")
        waitForText("Hutang ke Bank Sejahtera Rp 3.300.000 tersimpan.")
        waitForText("Bank Sejahtera", substring = false)

        // A second record: a one-off credit of 500,000 with no instalments.
        button("Hutang").performClick()
        waitForText("Jenis dan pihaknya")
        tap("Kredit barang / tunggakan")
        field("Berutang kepada").performTextInput("Dealer Motor")
        tap("Lanjut")
        tap("Sekali / bebas")
        field("Jumlah yang harus dilunasi").performTextInput("500000")
        tap("Lanjut")
        pickCategory("Cicilan dicatat sebagai pengeluaran", "Listrik Rumah")
        tap("Simpan")
        waitForText("Hutang ke Dealer Motor Rp 500.000 tersimpan.")
        synchronized(server.state) {
            val debts = family().debts.associateBy { it.counterparty }
            // The instalment loan keeps 3 instalments, the one-off stores null, and the loan made
            // through the form has a disbursement transaction.
            assertEquals(3, debts.getValue("Bank Sejahtera").installments)
            assertEquals(null, debts.getValue("Dealer Motor").installments)
            assertNotNull(debts.getValue("Bank Sejahtera").disbursementTxId)
        }
    }

    @Test
    fun d4EditDebt() {
        seedBase()
        loan("Bank Sejahtera")
        loan("Koperasi")
        openDebt("Bank Sejahtera")
        menu("Ubah")
        // The amounts are locked after creation, so only the counterparty changes here.
        waitForText("Jumlahnya terkunci")
        field("Berutang kepada").performTextClearance()
        field("Berutang kepada").performTextInput("Bank Makmur")
        tap("Simpan perubahan")
        waitForText("Perubahan Bank Makmur tersimpan.")
    }

    @Test
    fun d5PayAnInstallmentThenPayOff() {
        seedBase()
        // Both first installments are partly paid: the form offers what is left of it.
        for (id in listOf(loan("Bank Sejahtera"), loan("Koperasi"))) {
            api("POST", "debts/$id/payments", """{"amount":500000,"account_id":$wallet,"date":"$today","note":null}""")
        }
        open("Hutang & piutang")
        waitForText("Koperasi")
        tap("Bayar")
        waitForText("Bayar Rp 600.000")
        field("Nominal").performTextClearance()
        tap("Sisa cicilan Rp 600.000")
        tap("Bayar Rp 600.000")
        // 3,300,000 − 500,000 − 600,000 = 2,200,000 left on the loan just paid.
        waitForText("Sisa Rp 2.200.000.")
        tap("Bayar")
        waitForText("Nominal *")
        field("Nominal").performTextClearance()
        // Paying exactly the remainder settles the debt.
        field("Nominal").performTextInput("2200000")
        tap("Bayar Rp 2.200.000")
        waitForText("Lunas.")
    }

    @Test
    fun d6CancelAPayment() {
        seedBase()
        val id = loan("Bank Sejahtera")
        loan("Koperasi")
        api("POST", "debts/$id/payments", """{"amount":1100000,"account_id":$wallet,"date":"$today","note":null}""")
        openDebt("Bank Sejahtera")
        tap("Batalkan")
        tap("Batalkan pembayaran")
        waitForText("Pembayaran Rp 1.100.000 dibatalkan.")
        // Cancelling the 1,100,000 payment brings the outstanding amount back to the full
        // 3,300,000.
        waitForText("Rp 3.300.000")
    }

    @Test
    fun d7CancelARecord() {
        seedBase()
        loan("Bank Sejahtera")
        loan("Koperasi")
        openDebt("Bank Sejahtera")
        menu("Batalkan catatan")
        tap("Batalkan catatan")
        waitForText("Catatan Bank Sejahtera dibatalkan.")
        // The record stays on the server with status cancelled rather than being removed.
        synchronized(server.state) { assertEquals("cancelled", family().debts.first { it.counterparty == "Bank Sejahtera" }.status) }
    }

    @Test
    fun d8WriteOffAndRestore() {
        seedBase()
        loan("Bank Sejahtera")
        loan("Koperasi")
        openDebt("Bank Sejahtera")
        // The write-off and the restore are both reached through the same overflow menu.
        menu("Hapuskan sisa")
        tap("Hapuskan")
        waitForText("Sisa Bank Sejahtera dihapuskan.")
        menu("Pulihkan")
        waitForText("Catatan Bank Sejahtera dipulihkan.")
    }

    @Test
    fun b3CreateRefusesAZeroAmountThenSaves() {
        seedBase()
        open("Tagihan rutin")
        tap("Tambah")
        waitForText("Nama tagihan")
        field("Nama tagihan").performTextInput("Air PDAM")
        pickCategory("Kategori", "Listrik Rumah")
        // Zero is refused with a prompt. The single() check at the end shows that only the second
        // save created a bill.
        field("Nominal biasanya").performTextInput("0")
        tap("Simpan tagihan")
        waitForText("Isi nominal biasanya.")
        field("Nominal biasanya").performTextInput("175000")
        tap("Simpan tagihan")
        waitForText("Tagihan Air PDAM Rp 175.000")
        synchronized(server.state) { assertEquals(175000L, family().bills.single().amount) }
    }
}
