/*
 * Calls the form, CSV and period functions directly, without a screen, by passing Compose state
 * holders in and reading them back afterwards. The fields are the shared inputs those functions
 * write into: the amount, whether the next digit replaces it, and a map of error texts keyed by
 * field name. JUnit builds a new instance for each test, so every test starts from null, false and
 * an empty map.
 */
package id.nordeto.keuangan.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import id.nordeto.keuangan.KeuanganApp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.components.IdempotencyKey
import id.nordeto.keuangan.ui.forms.FieldErrors
import id.nordeto.keuangan.ui.forms.Saved
import id.nordeto.keuangan.ui.forms.TransactionOptions
import id.nordeto.keuangan.ui.forms.backspace
import id.nordeto.keuangan.ui.forms.close
import id.nordeto.keuangan.ui.forms.submit
import id.nordeto.keuangan.ui.forms.typeDigits
import id.nordeto.keuangan.ui.screens.Periode
import id.nordeto.keuangan.ui.screens.persen
import id.nordeto.keuangan.ui.screens.rentang
import id.nordeto.keuangan.ui.screens.transactionCsv
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the transaction form (T3), the CSV export (T6) and the report period (R1). */
@RunWith(RobolectricTestRunner::class)
class TransactionsReportsRulesTest {
    /**
     * These are the field names the form may report errors for, and the keys the local map is read
     * by below.
     */
    private val errors = FieldErrors(setOf("amount", "category_id", "account_id", "to_account_id", "date", "note"))
    private val amount = mutableStateOf<Long?>(null)
    private val replace = mutableStateOf(false)
    private val local = mutableStateOf<Map<String, String>>(emptyMap())

    @Test
    fun keypadBuildsAndTrimsTheAmount() {
        // The keys "1", "5", "000" give 15,000, and backspace then drops the last digit to 1,500.
        listOf("1", "5", "000").forEach { typeDigits(replace, amount, local, errors, it) }
        assertEquals(15_000L, amount.value)
        backspace(replace, amount, local, errors)
        assertEquals(1_500L, amount.value)
        // A suggested amount is replaced by the first digit typed.
        replace.value = true
        typeDigits(replace, amount, local, errors, "7")
        assertEquals(7L, amount.value)
        // Backspace on a single digit empties the amount to null, not to 0.
        backspace(replace, amount, local, errors)
        assertNull(amount.value)
    }

    @Test
    fun missingAmountThenMissingCategoryAreRefused() {
        val container = ApplicationProvider.getApplicationContext<KeuanganApp>().container
        val options = TransactionOptions(listOf(Account(1, "Dompet", "tunai", balance = 100_000, usable = true)), emptyList())
        val jenis = mutableStateOf("out")
        val categoryId = mutableStateOf<Int?>(null)
        val accountId = mutableStateOf<Int?>(1)
        val padOpen = mutableStateOf(false)
        val busy = mutableStateOf(false)
        val saved = mutableStateOf<Saved?>(null)
        // Between calls only amount and the error map change. Every other argument is a fresh
        // holder or a no-op, and Dispatchers.Unconfined starts any launched work at once on this
        // thread.
        fun run() = submit(
            options, errors, CoroutineScope(Dispatchers.Unconfined), amount, jenis, categoryId, accountId,
            mutableStateOf(null), local, padOpen, mutableStateOf(LocalDate.now().toString()), mutableStateOf(""),
            busy, container, IdempotencyKey(), {}, "Pengeluaran", mutableIntStateOf(0), mutableStateOf(null), saved,
        )
        // With no amount, the first run sets the amount message and opens the keypad.
        run()
        assertEquals("Isi nominalnya dulu.", local.value["amount"])
        assertTrue(padOpen.value)
        amount.value = 25_000
        // With 25,000 but no category, the category message follows, and nothing is marked busy or
        // saved.
        run()
        assertEquals("Pilih kategorinya dulu.", local.value["category_id"])
        assertFalse(busy.value)
        assertNull(saved.value)
    }

    @Test
    fun closingReportsWhatWasSaved() {
        var done: String? = null
        var dismissed = false
        // With zero saved, close only dismisses. With two saved, it passes "2 transaksi tercatat."
        // to the first callback.
        close({ done = it }, { dismissed = true }, mutableStateOf(false), mutableIntStateOf(0), "Pengeluaran", mutableStateOf(null))
        assertTrue(dismissed)
        close({ done = it }, { dismissed = true }, mutableStateOf(false), mutableIntStateOf(2), "Pengeluaran", mutableStateOf("x"))
        assertEquals("2 transaksi tercatat.", done)
    }

    @Test
    fun csvHasHeaderAndOneRowPerTransaction() {
        // One transaction yields a header row plus one data row. rows[1] starts with the code, the
        // date and "Pengeluaran" as the label for "out".
        val t = Transaction(1, "TRX-1", "2026-07-01", "out", 50_000, 1, "Dompet", category = "Makan", note = "=SUM(A1)")
        val rows = transactionCsv(listOf(t))
        assertEquals("No", rows[0][0])
        assertEquals(listOf("TRX-1", "2026-07-01", "Pengeluaran"), rows[1].take(3))
        assertEquals(2, rows.size)
    }

    @Test
    fun periodTextsAndComparison() {
        // Two days in the same month print the month and year once; persen(1, 4) is 1 of 4, shown
        // as 25%.
        assertEquals("1–10 Jul 2026", rentang(LocalDate.of(2026, 7, 1), LocalDate.of(2026, 7, 10)))
        assertEquals("25%", persen(1, 4))
        val lalu = Periode.bulanan(YearMonth.now().minusMonths(1))
        // A full past month is compared with the full month before it, so the comparison starts on
        // day 1 two months back.
        val banding = lalu.pembanding()!!
        assertEquals("Bulan penuh dengan bulan penuh", banding.ket)
        assertEquals(YearMonth.now().minusMonths(2).atDay(1), banding.from)
    }
}
