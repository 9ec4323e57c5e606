package id.nordeto.keuangan.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import id.nordeto.keuangan.AppTest
import id.nordeto.keuangan.data.Subscription
import id.nordeto.keuangan.standin.today
import id.nordeto.keuangan.ui.components.MessageHostState
import id.nordeto.keuangan.ui.components.MessageKind
import id.nordeto.keuangan.ui.components.RibbonLevel
import id.nordeto.keuangan.ui.components.guessMessageKind
import id.nordeto.keuangan.ui.components.ribbonOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Session and shell jobs from the launcher: S6 after a real lapse, S7 from Profil, S8 refresh,
 * X3 messages, L2 the subscription ribbon; and the rules under the ribbon and the messages.
 */
@Config(qualifiers = "w411dp-h891dp")
class ShellJobsTest : AppTest() {

    /** Moves the family's subscription end to [days] from today (negative: in the past). */
    private fun subscriptionEnds(days: Long, trial: Boolean = true) = synchronized(server.state) {
        server.state.familyOf("budi")!!.subscription.apply {
            endsOn = today().plusDays(days)
            isTrial = trial
        }
    }

    private fun gone(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun s6_aWriteAfterTheLapseIsRefusedAndTheShellTurnsReadOnly() {
        open("Pengaturan")
        // The family lapses while the app still shows it writable.
        subscriptionEnds(-30)
        tap("Ubah identitas")
        type(0, "Keluarga Lain")
        tap("Simpan identitas")
        waitForText("data hanya bisa dibaca")
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Langganan berakhir")
        button("Ubah identitas").assertIsNotEnabled()
        button("Tambahkan").assertIsNotEnabled()
        assertEquals("Keluarga Uji", synchronized(server.state) { server.state.familyOf("budi")!!.name })
    }

    @Test
    fun s6_aLapsedFamilyOpensReadOnlyWithoutRecordButton() {
        subscriptionEnds(-30)
        compose.activityRule.scenario.recreate()
        waitForText("Langganan berakhir")
        tab("Transaksi")
        waitForText("Langganan berakhir")
        assertTrue(compose.onAllNodesWithText("Catat").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun s7_logOutFromProfile() {
        open("Profil")
        tap("Keluar")
        waitForText("Keluar dari aplikasi?")
        tap("Keluar")
        waitForText("Lupa kata sandi?")
        assertNull(runBlocking { app.container.tokenStore.current() })
    }

    @Test
    fun s8_refreshTakesTheNewSnapshot_andKeepsTheStateWhenItFails() {
        waitForText("Lainnya")
        // A write that goes through refreshes the user: the lapse the server now reports shows.
        subscriptionEnds(-30)
        open("Profil")
        tap("Ubah profil")
        type(0, "Budi S.")
        tap("Simpan profil")
        waitForText("Langganan berakhir")
        val session = ViewModelProvider(compose.activity)[SessionViewModel::class.java]
        waitFor("the session to report the lapse") { (session.state.value as? SessionState.SignedIn)?.user?.tenant?.readOnly == true }
        // With the server gone a refresh fails and the user stays signed in.
        server.stop()
        compose.runOnUiThread { session.refresh() }
        Thread.sleep(500)
        waitForText("Langganan berakhir")
        assertTrue(session.state.value is SessionState.SignedIn)
    }

    @Test
    fun x3_aMessageShowsWithItsKindAndIsSwipedAway_orLeavesByItself() {
        open("Pengaturan")
        tap("Ubah identitas")
        type(0, "Keluarga Baru")
        tap("Simpan identitas")
        waitForText("Identitas Keluarga Baru tersimpan.")
        compose.onAllNodesWithContentDescription("Berhasil").onFirst()
        compose.onAllNodesWithText("Identitas Keluarga Baru tersimpan.").onFirst().performTouchInput { swipeLeft() }
        gone("Identitas Keluarga Baru tersimpan.")
        tap("Ubah identitas")
        type(0, "Keluarga Lagi")
        tap("Simpan identitas")
        waitForText("Identitas Keluarga Lagi tersimpan.")
        compose.mainClock.advanceTimeBy(3_500)
        gone("Identitas Keluarga Lagi tersimpan.")
    }

    @Test
    fun l2_ribbonNearTheTrialEnd_inGrace_andAfterTheLapse() {
        subscriptionEnds(3)
        compose.activityRule.scenario.recreate()
        compose.onAllNodesWithText("Lainnya")[0].tap()
        waitForText("Masa coba berakhir 3 hari lagi")
        waitForText("Pilih paket")

        subscriptionEnds(-2, trial = false)
        compose.activityRule.scenario.recreate()
        tab("Beranda")
        waitForText("Masih bisa mencatat 5 hari lagi.")
        waitForText("Perpanjang")

        subscriptionEnds(-30, trial = false)
        compose.activityRule.scenario.recreate()
        tab("Beranda")
        waitForText("Langganan berakhir")
        waitForText("Data hanya bisa dibaca.")
    }

    @Test
    fun ribbonPrecedenceAndWording() {
        fun sub(status: String, daysLeft: Int?, trial: Boolean = false, expiring: Boolean = false) =
            Subscription(status = status, daysLeft = daysLeft, isTrial = trial, expiring = expiring, graceDays = 7)
        // Read-only outranks grace; a member without the right gets no action and the contact hint.
        val ro = ribbonOf(sub("grace", -2), readOnly = true, canManage = false) {}!!
        assertEquals(RibbonLevel.ReadOnly, ro.level)
        assertNull(ro.action)
        assertEquals("Data hanya bisa dibaca. Hubungi Kepala keluarga untuk memperpanjang.", ro.text)
        // Grace counts the days left plus the grace days, never below the last day.
        assertEquals("Masih bisa mencatat 5 hari lagi.", ribbonOf(sub("grace", -2), false, true) {}!!.text)
        assertEquals("Hari ini terakhir bisa mencatat.", ribbonOf(sub("grace", -9), false, true) {}!!.text)
        // Grace outranks expiring soon; soon needs a days count.
        assertEquals(RibbonLevel.Grace, ribbonOf(sub("grace", -1, expiring = true), false, true) {}!!.level)
        assertNull(ribbonOf(sub("active", null, expiring = true), false, true) {})
        val soon = ribbonOf(sub("active", 0, trial = true, expiring = true), false, true) {}!!
        assertEquals("Masa coba berakhir hari ini" to "Pilih paket", soon.title to soon.action)
        assertNull(ribbonOf(sub("active", 20), false, true) {})
    }

    @Test
    fun messageKindsAndHost() {
        // Error wording wins over a success fallback; only an info fallback turns into success.
        assertEquals(MessageKind.Error, guessMessageKind("Kategori sudah ada.", MessageKind.Success))
        assertEquals(MessageKind.Success, guessMessageKind("Akun dibuat.", MessageKind.Info))
        assertEquals(MessageKind.Info, guessMessageKind("Saldo dipindah.", MessageKind.Info))
        assertEquals(MessageKind.Error, guessMessageKind("Akun dibuat.", MessageKind.Success) { true })
        // Blank text keeps the current message; a late dismiss of an older one leaves the newer.
        val host = MessageHostState()
        host.success("Satu")
        val first = host.current!!.id
        host.info("  ")
        assertEquals("Satu", host.current!!.text)
        host.error("Dua")
        host.dismiss(first)
        assertEquals("Dua", host.current!!.text)
        host.dismiss()
        assertNull(host.current)
    }
}
