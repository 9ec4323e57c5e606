package id.nordeto.keuangan.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import id.nordeto.keuangan.AppTest
import id.nordeto.keuangan.data.DebugSimulation
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Sign-in side of the session jobs: S1 sign in, S2 register, S3 forgot password. */
@Config(qualifiers = "w411dp-h891dp")
class SignInJobsTest : AppTest(signedIn = false) {

    @Test
    fun s1_buttonWaitsForBothFields_wrongPasswordShowsServerMessage_thenSignsIn() {
        register("Keluarga Uji", "budi")
        waitForText("Lupa kata sandi?")
        button("Masuk").assertIsNotEnabled()
        field("Username").performTextInput("budi")
        button("Masuk").assertIsNotEnabled()
        field("Kata sandi").performTextInput("salah-sekali-1")
        button("Masuk").assertIsEnabled().tap()
        waitForText("Nama pengguna atau kata sandi salah.")

        field("Kata sandi").performTextClearance()
        field("Kata sandi").performTextInput("rahasia-123")
        button("Masuk").tap()
        waitForText("Lainnya")
    }

    @Test
    fun s2_registerInTwoSteps_phoneErrorReturnsToStepOne() {
        waitForText("Daftar sebagai keluarga baru")
        button("Daftar sebagai keluarga baru").tap()
        waitForText("Keluarga & Anda")
        field("Nama keluarga").performTextInput("Keluarga Sari")
        field("Nama Anda").performTextInput("Sari Wulandari")
        field("Nomor WhatsApp").performTextInput("12")
        button("Lanjut").tap()
        waitForText("Akun untuk masuk")
        field("Email").performTextInput("sari@contoh.id")
        field("Username").performTextInput("sari")
        field("Kata sandi").performTextInput("rahasia-123")
        field("Ulangi kata sandi").performTextInput("rahasia-123")
        compose.onNode(isToggleable()).tap()
        button("Daftar dan mulai mencatat").tap()
        // The server refuses the phone: back on step 1 with its message.
        waitForText("Nomor HP belum benar")
        waitForText("Keluarga & Anda")

        field("Nomor WhatsApp").performTextClearance()
        field("Nomor WhatsApp").performTextInput("081234567891")
        button("Lanjut").tap()
        waitForText("Akun untuk masuk")
        button("Daftar dan mulai mencatat").tap()
        waitForText("Lainnya")
    }

    @Test
    fun s3_forgotPassword_codeFromTheServerLog_setsANewPassword() {
        register("Keluarga Uji", "budi")
        waitForText("Lupa kata sandi?")
        compose.onNodeWithText("Lupa kata sandi?").tap()
        waitForText("Reset kata sandi")
        field("Username").performTextInput("budi")
        // Turned while the request waits on the server: the sheet comes back usable.
        synchronized(server.state) {
            button("Kirim kode").tap()
            compose.waitForIdle()
            compose.activityRule.scenario.recreate()
        }
        waitForText("Reset kata sandi")
        button("Kirim kode").assertIsEnabled().tap()
        waitForText("Kode dikirim ke")
        val code = synchronized(server.state) { server.state.resetCodes.last().code }
        field("Kode 6 digit").performTextInput(code)
        field("Kata sandi baru").performTextInput("sandi-baru-123")
        button("Setel ulang").tap()
        waitForText("Kata sandi sudah diganti")
        button("Selesai").tap()

        field("Username").performTextInput("budi")
        field("Kata sandi").performTextInput("sandi-baru-123")
        button("Masuk").tap()
        waitForText("Lainnya")
    }
}

/** Signed-in side: S4 restore, N1/N2 tabs and Lainnya, S7 log out, S5 session end, S6/X2 read-only. */
class SignedInJobsTest : AppTest() {

    @Test
    fun s4_n1_n2_s7_restoredShellListsSectionsSearchesAndLogsOut() {
        // S4: the stored token brings the shell back without signing in.
        waitForText("Lainnya")
        compose.onAllNodesWithText("Lainnya")[0].tap()
        waitForText("Akun & dompet")
        waitForText("Anggota keluarga")
        // N2: search matches hints and extra keywords, with the reason on the second line.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("sandi")
        waitForText("atur ulang sandi anggota lain")
        waitForText("ganti kata sandi sendiri")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextClearance()
        // S7: log out from Lainnya, with confirmation.
        button("Keluar").tap()
        waitForText("Keluar dari aplikasi?")
        button("Keluar").tap()
        waitForText("Lupa kata sandi?")
    }

    @Test
    fun s5_aRevokedTokenReturnsToSignInWithTheSessionEndedNote() {
        waitForText("Lainnya")
        api("POST", "auth/logout", "{}")
        // The first screen's own loads may already meet the 401 and sign out before these taps.
        runCatching { open("Akun & dompet") }
        waitForText("Sesi Anda sudah berakhir")
    }

    @Test
    fun s5_aSuspendedFamilySeesTheServerMessage() {
        waitForText("Lainnya")
        synchronized(server.state) { server.state.familyOf("budi")!!.suspended = true }
        // The tab's loads meet the suspension; those sent after the first answer go without a token.
        tab("Transaksi")
        waitForText("Lupa kata sandi?")
        waitForText("Akun keluarga sedang ditangguhkan")
        Thread.sleep(500)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Sesi Anda sudah berakhir", substring = true).fetchSemanticsNodes().isEmpty())
        waitForText("Akun keluarga sedang ditangguhkan")
    }

    @Test
    fun s6_x2_readOnlySimulationShowsTheRibbon() {
        waitForText("Lainnya")
        try {
            DebugSimulation.accept(Intent().putExtra("simulate", "readonly"))
            compose.activityRule.scenario.recreate()
            compose.onAllNodesWithText("Lainnya")[0].tap()
            waitForText("Langganan berakhir")
        } finally {
            DebugSimulation.accept(Intent().putExtra("simulate", ""))
        }
    }
}
