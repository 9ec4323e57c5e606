/*
 * Drives the categories, pos and monthly budget screens end to end, using the inherited `AppTest`
 * helpers. Each test first seeds data through HTTP calls to `server`, then opens a screen, taps
 * and types through Compose semantics, and waits for on-screen text. Some tests then read
 * `server.state` to check what was stored. Those reads happen inside `synchronized(server.state)`
 * so that they do not overlap the server's own writes. The helpers only build JSON bodies, and
 * `created` returns the new row's id, which later calls pass back as an `Int`.
 */
package id.nordeto.keuangan.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import id.nordeto.keuangan.AppTest
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Categories and pos (C1-C8) and the monthly budget (G1-G5) from the launcher against the stand-in server. */
@Config(qualifiers = "w411dp-h891dp")
class CategoriesBudgetJobsTest : AppTest() {
    /**
     * Computed once per test instance. `today` is an ISO date like 2024-05-17 and goes into
     * request bodies. `month` has the form YYYY-MM and is both the `budgets/` path segment and the
     * key into `family.budgets`.
     */
    private val today = LocalDate.now().toString()
    private val month = YearMonth.now().toString()

    /**
     * Names are spliced into the JSON unescaped, so every name used in these tests is free of
     * quotes and backslashes.
     */
    private fun group(name: String) = created("POST", "groups", """{"name":"$name","description":null,"is_active":true}""")

    /**
     * A null `group` is rendered by the string template as the bare JSON literal null, so
     * `category("Listrik", "out")` creates a category outside any pos.
     */
    private fun category(name: String, kind: String, group: Int? = null) = created(
        "POST", "categories", """{"name":"$name","kind":"$kind","group_id":$group,"is_active":true}""",
    )

    /**
     * The opening balance of 5,000,000 is larger than any spend in these tests.
     */
    private fun wallet() = created(
        "POST", "accounts",
        """{"name":"Dompet Budi","type":"tunai","owner_id":null,"note":null,"opening_balance":5000000,"opening_date":"$today"}""",
    )

    /**
     * Every transaction here is an outgoing spend dated today, so it counts toward the current
     * `month`'s budget.
     */
    private fun spend(account: Int, category: Int, amount: Long, note: String) = created(
        "POST", "transactions",
        """{"type":"out","date":"$today","amount":$amount,"account_id":$account,"to_account_id":null,"category_id":$category,"note":"$note"}""",
    )

    /**
     * Each call sends one line with `partial` set to true. Several calls for the same month
     * therefore add up to several lines, as the later assertions on `lines` rely on.
     */
    private fun plan(month: String, category: Int, amount: Long) =
        api("PUT", "budgets/$month", """{"partial":true,"lines":[{"category_id":$category,"amount":$amount}]}""")

    /**
     * This is a getter, so each use looks the family up again. It throws if the server holds no
     * family for "budi".
     */
    private val family get() = server.state.familyOf("budi")!!

    /** Scrolls the screen's lazy list until a node shows [text]. */
    private fun scrollTo(text: String) {
        waitForText("Beranda")
        // The first node that can scroll to an index is taken to be the screen's lazy list. The
        // substring match lets a partial label, such as a section title followed by a count, be
        // found.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text, substring = true))
    }

    @Test
    fun categoriesByKindGroupedByPos() {
        val dapur = group("Dapur")
        category("Sayur", "out", dapur)
        category("Listrik", "out")
        category("Gaji Bulanan", "in")
        open("Pos & kategori")
        // The outgoing tab is expected by default. "Sayur" shows under its pos "Dapur", and
        // "Listrik", which has no group, shows under the "Tanpa pos" heading.
        waitForText("Dapur")
        waitForText("Sayur")
        waitForText("Tanpa pos")
        waitForText("Listrik")
        // The income category only appears after switching kind.
        tap("Pemasukan")
        waitForText("Gaji Bulanan")
    }

    @Test
    fun addCategoryRefusesAnEmptyNameThenEdits() {
        category("Listrik", "out")
        open("Pos & kategori")
        waitForText("Listrik")
        tap("Tambah")
        tap("Simpan kategori")
        // Saving with an empty name must leave the form open with this message, so the name can
        // still be typed into field 0.
        waitForText("Isi nama kategorinya.")
        type(0, "Air PAM")
        tap("Simpan kategori")
        waitForText("Kategori Air PAM tersimpan.")
        tap("Air PAM")
        tap("Ubah nama atau pos")
        type(0, "Air Minum")
        tap("Simpan perubahan")
        waitForText("Perubahan kategori Air Minum tersimpan.")
        // The renamed category keeps its single entry after "Listrik", rather than gaining a
        // second entry.
        synchronized(server.state) { assertEquals(listOf("Listrik", "Air Minum"), family.categories.map { it.name }) }
    }

    @Test
    fun deactivateAndReactivateCategory() {
        category("Listrik", "out")
        category("Pulsa", "out")
        open("Pos & kategori")
        tap("Pulsa")
        tap("Nonaktifkan")
        waitForText("Kategori Pulsa dinonaktifkan.")
        // The deactivated category stays listed with a marker instead of disappearing.
        waitForText("nonaktif")
        tap("Pulsa")
        tap("Aktifkan lagi")
        waitForText("Kategori Pulsa aktif lagi.")
    }

    @Test
    fun deleteUnusedCategory() {
        category("Listrik", "out")
        category("Pulsa", "out")
        open("Pos & kategori")
        tap("Pulsa")
        tap("Hapus kategori")
        tap("Hapus")
        waitForText("Kategori Pulsa dihapus.")
        synchronized(server.state) { assertEquals(listOf("Listrik"), family.categories.map { it.name }) }
    }

    @Test
    fun categoryTransactionsOpenFiltered() {
        val dompet = wallet()
        val listrik = category("Listrik", "out")
        val pulsa = category("Pulsa", "out")
        spend(dompet, listrik, 300_000, "Token PLN")
        spend(dompet, pulsa, 50_000, "Isi pulsa")
        open("Pos & kategori")
        tap("Listrik")
        // The count in the label is 1 because only the "Token PLN" spend uses "Listrik". The "Isi
        // pulsa" spend is in another category.
        tap("Lihat 1 transaksinya")
        waitForText("Token PLN")
        // The transaction list opens with a category filter chip, not the full list.
        waitForText("Kategori: Listrik")
    }

    @Test
    fun addEditAndDeletePos() {
        category("Listrik", "out")
        open("Pos & kategori")
        // The button label is longer than the matched text, hence `substring`.
        tap("Buat pos pertama", substring = true)
        tap("Simpan pos")
        // As with categories, an empty pos name is refused before anything is sent.
        waitForText("Isi nama posnya.")
        type(0, "Rumah")
        tap("Simpan pos")
        waitForText("Pos Rumah tersimpan.")
        tapIcon("Ubah pos Rumah")
        type(0, "Rumah Tangga")
        tap("Simpan perubahan")
        waitForText("Perubahan pos Rumah Tangga tersimpan.")
        tapIcon("Ubah pos Rumah Tangga")
        // Delete is offered here because "Rumah Tangga" has no categories, unlike the case in
        // `posWithCategoriesCannotBeDeletedAndTheSixthIsGrey`.
        tap("Hapus pos")
        tap("Hapus")
        waitForText("Pos Rumah Tangga dihapus.")
    }

    @Test
    fun readyMadeSetFromTheEmptyScreen() {
        open("Pos & kategori")
        tap("Pakai set siap pakai")
        waitForText("Set awal keluarga")
        // More than one node reads "Tambahkan", so the first one is clicked.
        compose.onAllNodesWithText("Tambahkan")[0].performClick()
        waitForText("Set awal keluarga: 5 pos dan 19 kategori ditambahkan.")
        waitForText("Kebutuhan pokok")
        waitForText("Belanja dapur")
        // The stored count must match the 19 reported in the confirmation.
        synchronized(server.state) { assertEquals(19, family.categories.size) }
    }

    @Test
    fun createACategoryInlineWhileRecording() {
        wallet()
        category("Jajan Pasar", "out")
        tab("Transaksi")
        compose.onAllNodesWithText("Catat").onFirst().performClick()
        waitForText("Catat transaksi")
        // The keypad keys 5, 0 and 000 build 50,000, which is the amount the final assertion uses
        // to find the transaction.
        tap("5"); tap("0"); tap("000")
        tap("Selesai isi nominal")
        // Several nodes read "Kategori", and the last one is expected to be the transaction's
        // category field.
        compose.onAllNodesWithText("Kategori").onLast().performClick()
        waitForText("Pilih kategori")
        // The picker's search box is the last editable field on screen, so the typed name offers
        // the create option.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Parkir")
        tap("Buat kategori «Parkir»")
        // Saving is held back until the picker has closed and the new category is shown in the
        // form. Tapping "Simpan" earlier could hit the picker instead.
        waitFor("the picker to close on Parkir") {
            compose.onAllNodesWithText("Parkir").fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Pilih kategori").fetchSemanticsNodes().isEmpty()
        }
        tap("Simpan")
        waitForText("Pengeluaran tercatat")
        synchronized(server.state) {
            val parkir = family.categories.single { it.name == "Parkir" }
            // The category made inline must be the one attached to the 50,000 transaction.
            assertEquals(parkir.id, family.transactions.single { it.amount == 50_000L }.categoryId)
        }
    }

    @Test
    fun monthBudgetShowsPace() {
        val dompet = wallet()
        val makan = category("Makan", "out")
        plan(month, makan, 1_000_000)
        spend(dompet, makan, 250_000, "Belanja")
        open("Anggaran")
        // With 250,000 spent of 1,000,000 (25%), the line falls in the "Masih aman" section.
        // Amounts are shown with dot thousands separators.
        waitForText("Terpakai Rp 250.000 dari Rp 1.000.000")
        waitForText("Masih aman")
    }

    @Test
    fun setAndChangeACategoryPlan() {
        category("Makan", "out")
        category("Bensin", "out")
        open("Anggaran")
        tap("Tambah kategori")
        tap("Makan")
        type(0, "500000")
        tap("Simpan rencana")
        waitForText("Rencana Makan Rp 500.000 disimpan.")
        tap("Makan")
        type(0, "750000")
        tap("Simpan rencana")
        waitForText("Rencana Makan Rp 750.000 disimpan.")
        // Two saves for "Makan" leave one line holding the latest amount, so a second save
        // replaces and does not add.
        synchronized(server.state) { assertEquals(750_000L, family.budgets[month]!!.lines.values.single()) }
    }

    @Test
    fun setAndClearSavingsTarget() {
        open("Anggaran")
        tap("Atur")
        type(0, "1000000")
        tap("Simpan target")
        waitForText("Target menabung Rp 1.000.000 disimpan.")
        // Tapping the shown target amount reopens its editor.
        tap("Rp 1.000.000")
        tap("Hapus target")
        waitForText("Target menabung dihapus.")
        // The month's budget entry still exists after clearing, since `!!` would throw otherwise,
        // and only its target is null.
        synchronized(server.state) { assertNull(family.budgets[month]!!.savingsTarget) }
    }

    @Test
    fun copyLastMonthsBudget() {
        val makan = category("Makan", "out")
        val bensin = category("Bensin", "out")
        // `minusMonths` crosses year boundaries, so in January this gives December of the previous
        // year.
        val prev = YearMonth.now().minusMonths(1).toString()
        plan(prev, makan, 900_000)
        plan(prev, bensin, 300_000)
        open("Anggaran")
        tap("Salin dari", substring = true)
        waitForText("disalin ke")
        // The ids `makan` and `bensin` are the map keys, and both previous-month amounts must
        // arrive unchanged.
        synchronized(server.state) { assertEquals(mapOf(makan to 900_000L, bensin to 300_000L), family.budgets[month]!!.lines) }
    }

    @Test
    fun spendingOutsideTheBudget() {
        val dompet = wallet()
        val makan = category("Makan", "out")
        val bensin = category("Bensin", "out")
        plan(month, makan, 1_000_000)
        // "Bensin" has no plan this month, so its 150,000 is counted outside the budget and not
        // against "Makan".
        spend(dompet, bensin, 150_000, "Isi bensin")
        open("Anggaran")
        waitForText("Masih aman")
        // The outside-budget section sits below the planned lines and has to be scrolled into
        // view.
        scrollTo("Di luar anggaran · 1 kategori")
        tap("Di luar anggaran · 1 kategori")
        tap("Bensin")
        type(0, "200000")
        tap("Simpan rencana")
        waitForText("Rencana Bensin Rp 200.000 disimpan.")
    }

    // ---- Rules and error paths the jobs rest on --------------------------------------------------

    @Test
    fun usedCategoryKeepsItsKindAndCannotBeDeleted() {
        val dompet = wallet()
        val pulsa = category("Pulsa", "out")
        spend(dompet, pulsa, 50_000, "Isi pulsa")
        open("Pos & kategori")
        tap("Pulsa")
        // One transaction already uses "Pulsa", so the delete action must be absent.
        waitForText("Sudah dipakai 1 transaksi.", substring = true)
        assertTrue(compose.onAllNodesWithText("Hapus kategori").fetchSemanticsNodes().isEmpty())
        tap("Ubah nama atau pos")
        // The kind selector is locked, and the reason names the same transaction count.
        waitForText("Tidak bisa diganti karena sudah dipakai 1 transaksi.")
    }

    @Test
    fun duplicateCategoryNameIsRefusedOnTheNameField() {
        category("Pulsa", "out")
        open("Pos & kategori")
        tap("Tambah")
        type(0, "pulsa")
        tap("Simpan kategori")
        // "pulsa" clashes with "Pulsa", so the duplicate check ignores case. The message repeats
        // the name as typed.
        waitForText("Kategori «pulsa» sudah ada.")
        synchronized(server.state) { assertEquals(1, family.categories.size) }
    }

    @Test
    fun posWithCategoriesCannotBeDeletedAndTheSixthIsGrey() {
        val rumah = group("Rumah")
        // This makes five pos in total, so the next one created is the sixth.
        listOf("Dapur", "Sekolah", "Kendaraan", "Sosial").forEach { group(it) }
        category("Sewa", "out", rumah)
        open("Pos & kategori")
        waitForText("Rumah")
        scrollTo("Tambah pos")
        tap("Tambah pos", substring = true)
        waitForText("Lima warna grafik sudah dipakai", substring = true)
        type(0, "Tabungan")
        tap("Simpan pos")
        waitForText("Pos Tabungan tersimpan.")
        // Once the five chart colours are used, the sixth pos is stored with a null colour.
        synchronized(server.state) { assertNull(family.groups.single { it.name == "Tabungan" }.color) }
        scrollTo("Sewa")
        tapIcon("Ubah pos Rumah")
        // "Rumah" still holds "Sewa", so no delete action is offered.
        waitForText("Pos ini masih punya 1 kategori.", substring = true)
        assertTrue(compose.onAllNodesWithText("Hapus pos").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun budgetSectionsFollowTheShareSpentAndALineCanBeTakenOut() {
        val dompet = wallet()
        val makan = category("Makan", "out")
        val bensin = category("Bensin Motor", "out")
        val pulsa = category("Pulsa", "out")
        plan(month, makan, 100_000)
        plan(month, bensin, 100_000)
        plan(month, pulsa, 100_000)
        // Against three plans of 100,000 each, the spends give shares of 150%, 85% and 10%. The
        // test waits for three different section headings, one reached by scrolling.
        spend(dompet, makan, 150_000, "Makan keluarga")
        spend(dompet, bensin, 85_000, "Isi bensin")
        spend(dompet, pulsa, 10_000, "Isi pulsa")
        open("Anggaran")
        waitForText("Lewat rencana")
        waitForText("Hampir habis")
        scrollTo("Masih aman")
        tap("Pulsa")
        tap("Keluarkan dari anggaran")
        waitForText("Pulsa dikeluarkan dari anggaran.")
        // Removing "Pulsa" drops only its key, and the other two lines stay.
        synchronized(server.state) { assertEquals(setOf(makan, bensin), family.budgets[month]!!.lines.keys) }
    }

    @Test
    fun noCopyOfferedWhenLastMonthIsEmpty() {
        category("Makan", "out")
        open("Anggaran")
        waitForText("Belum ada kategori yang dianggarkan", substring = true)
        // With no plan for the previous month, no copy action is shown at all.
        assertTrue(compose.onAllNodesWithText("Salin dari", substring = true).fetchSemanticsNodes().isEmpty())
    }

}
