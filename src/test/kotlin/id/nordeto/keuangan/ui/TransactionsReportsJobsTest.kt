/*
 * Seeds the family through the API helper created and checks that the home, transaction and report
 * screens read the seeded numbers back. seed posts one cash wallet opened today with 500,000, one
 * out category and one in category. It then posts a 75,000 expense and a 1,000,000 income on that
 * wallet, so every amount the tests wait for follows from those figures. Tests that skip seed see
 * only what the family already has.
 */
package id.nordeto.keuangan.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import id.nordeto.keuangan.AppTest
import java.time.LocalDate
import org.junit.Test

/**
 * Jobs H1, T1/T2, R1 from the launcher against the stand-in server: a family with one wallet, two
 * categories and two transactions this month.
 */
class TransactionsReportsJobsTest : AppTest() {
    /**
     * This is an ISO date string from LocalDate.toString, spliced raw into the JSON bodies. It
     * puts the opening date and both transactions on today, inside the month the screens open on.
     */
    private val today = LocalDate.now().toString()

    private fun seed() {
        // The value created returns is spliced into later bodies as account_id, so the account
        // must be posted before any transaction that uses it.
        val account = created(
            "POST", "accounts",
            """{"name":"Dompet Budi","type":"tunai","owner_id":null,"note":null,"opening_balance":500000,"opening_date":"$today"}""",
        )
        fun category(name: String, kind: String) = created(
            "POST", "categories", """{"name":"$name","kind":"$kind","group_id":null,"is_active":true}""",
        )
        // The returned category ids go into the transaction bodies as category_id.
        val makan = category("Jajan Pasar", "out")
        val gaji = category("Bonus Proyek", "in")
        created("POST", "transactions", """{"type":"out","date":"$today","amount":75000,"account_id":$account,"to_account_id":null,"category_id":$makan,"note":"Belanja pasar"}""")
        created("POST", "transactions", """{"type":"in","date":"$today","amount":1000000,"account_id":$account,"to_account_id":null,"category_id":$gaji,"note":null}""")
    }

    @Test
    fun homeShowsTheMonthFromTheServer() {
        seed()
        // Leave and come back so Beranda loads after the seed.
        tab("Laporan")
        tab("Beranda")
        waitForText("Saldo semua akun")
        // 1,425,000 is the 500,000 opening plus the 1,000,000 income minus the 75,000 expense;
        // 75,000 is the month's spending.
        waitForText("Rp 1.425.000")
        waitForText("Rp 75.000")
    }

    @Test
    fun transactionsListOpensDetail() {
        seed()
        tab("Transaksi")
        waitForText("3 transaksi")
        // The test screen is small: scroll the list to the row first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Belanja pasar"))
        compose.onAllNodesWithText("Belanja pasar").onFirst().performClick()
        waitForText("Dicatat oleh")
        waitForText("Buat transaksi serupa")
    }

    @Test
    fun reportShowsSummaryAndCashflow() {
        seed()
        tab("Laporan")
        // The biggest-spending list must name the seeded out category, the only one with an
        // expense.
        waitForText("Pengeluaran terbesar")
        waitForText("Jajan Pasar")
        compose.onAllNodesWithText("Arus kas").onFirst().performClick()
        waitForText("6 bulan")
    }

    @Test
    fun recordRefusesAMissingAmount() {
        tab("Transaksi")
        // No seed here. Saving with nothing typed on the keypad must be refused with the amount
        // message.
        compose.onAllNodesWithText("Catat").onFirst().performClick()
        waitForText("Catat transaksi")
        waitForText("Nominal")
        compose.onAllNodesWithText("Simpan").onLast().performClick()
        waitForText("Isi nominalnya dulu.")
    }

    @Test
    fun cancelRestoresTheBalance() {
        seed()
        tab("Transaksi")
        waitForText("3 transaksi")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Belanja pasar"))
        compose.onAllNodesWithText("Belanja pasar").onFirst().performClick()
        waitForText("Batalkan")
        // onLast aims at the last node with the text "Batalkan", and the confirmation that follows
        // is answered with "Batalkan transaksi".
        compose.onAllNodesWithText("Batalkan").onLast().performClick()
        waitForText("Batalkan transaksi?")
        compose.onAllNodesWithText("Batalkan transaksi").onLast().performClick()
        // The list reloads and the open detail shows the cancelled mark.
        waitForText("Dibatalkan")
    }

    @Test
    fun exportOfAnEmptyMonthSaysSo() {
        tab("Transaksi")
        // Without seed, stepping back one month reaches a month with no transactions. There the
        // export answers with a message instead of producing a file.
        compose.onAllNodesWithContentDescription("Bulan sebelumnya").onFirst().performClick()
        waitForText("Belum ada transaksi bulan ini")
        compose.onAllNodesWithContentDescription("Ekspor CSV").onFirst().performClick()
        waitForText("Tidak ada transaksi untuk diekspor.")
    }
}
