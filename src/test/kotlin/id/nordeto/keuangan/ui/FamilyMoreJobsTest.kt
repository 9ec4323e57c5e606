/*
 * Covers the family-members screen, both ways of handing over login details, re-adding the
 * ready-made set from settings, and persisting the appearance choice. The tests seed members and
 * invitations through `server`, then drive the UI. External effects are checked through
 * Robolectric: started activities are recorded rather than launched, and the clipboard is real.
 * Appearance persistence is checked twice, once by recreating the activity and once by building a
 * fresh `AppearanceStore` over the same shared preferences.
 */
package id.nordeto.keuangan.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.view.WindowCompat
import id.nordeto.keuangan.AppTest
import id.nordeto.keuangan.ui.theme.AppearanceStore
import id.nordeto.keuangan.ui.theme.ColorMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs U1, U8, E2, V1 from "Lainnya" against the stand-in server. */
@Config(qualifiers = "w411dp-h891dp")
class FamilyMoreJobsTest : AppTest() {

    /**
     * A null phone becomes the JSON literal null. Any other value is wrapped in quotes, so "0812…"
     * is sent as a string.
     */
    private fun member(name: String, username: String, phone: String?) = created(
        "POST", "users",
        """{"name":"$name","username":"$username","email":null,"phone":${phone?.let { "\"$it\"" }},"role":"anggota","password":"rahasia-456"}""",
    )

    @Test
    fun u1_membersAndPendingInvitations() {
        member("Sari Wulandari", "sari", "081298765432")
        // The invitation is never accepted, so it is listed by its email address as pending.
        api("POST", "invitations", """{"email":"dimas@contoh.id","role":"anggota"}""")
        open("Anggota keluarga")
        waitForText("Budi Santoso (Anda)")
        waitForText("Sari Wulandari")
        waitForText("dimas@contoh.id")
    }

    @Test
    fun u8_loginDetailsGoByWhatsAppOrAreCopied() {
        open("Anggota keluarga")
        tap("Tambah")
        tap("Buat akun langsung")
        type(0, "Dinda Pratama")
        type(1, "dinda")
        type(2, "081298765432")
        tap("Buat akun")
        tap("Kirim lewat WhatsApp")
        // Robolectric records the started intent, so the WhatsApp link can be inspected without
        // leaving the app.
        val wa = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, wa.action)
        // The typed number 081298765432 must come out as 6281298765432, with its leading 0 swapped
        // for 62.
        assertTrue(wa.dataString, wa.dataString!!.startsWith("https://wa.me/6281298765432?text="))
        tap("Salin data masuk")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("Nama pengguna: dinda"))
    }

    @Test
    fun e2_readyMadeSetsFromSettings_twiceSaysTheyAreThere() {
        open("Pengaturan")
        waitForText("Set awal keluarga")
        tap("Tambahkan")
        tap("Tambahkan pos & kategori")
        waitForText("kategori ditambahkan")
        // The first addition must actually add categories. Its count is the baseline for the
        // repeat.
        val count = synchronized(server.state) { server.state.familyOf("budi")!!.categories.size }
        assertTrue(count > 0)
        tap("Tambahkan")
        tap("Tambahkan pos & kategori")
        waitForText("sudah ada")
        // Adding the set a second time reports that it already exists and leaves the count
        // unchanged.
        assertEquals(count, synchronized(server.state) { server.state.familyOf("budi")!!.categories.size })
    }

    @Test
    fun v1_modeAndThemeSurviveARelaunch() {
        open("Tampilan")
        tap("Gelap")
        tap("Terra")
        // Recreating the activity rebuilds all UI state, so the choice must be read back from
        // storage.
        compose.activityRule.scenario.recreate()
        open("Tampilan")
        waitForText("Sekarang: Terra")
        // KeuanganTheme shows the dark mode: light bar icons over the dark palette.
        compose.activityRule.scenario.onActivity {
            val bars = WindowCompat.getInsetsController(it.window, it.window.decorView)
            assertFalse(bars.isAppearanceLightStatusBars)
        }
        // A new store, as after the process restarts, reads the same choice.
        val stored = AppearanceStore(app).state.value
        assertEquals(ColorMode.Dark to "terra", stored.mode to stored.themeId)
    }

    @Test
    fun whatsAppNumbersAndAnUnknownStoredMode() {
        // A local 0 becomes 62, 62 stays, a bare number gets 62; fewer than 8 digits is no number.
        assertEquals("6281234567890", nomorWa("0812-3456-7890"))
        assertEquals("6281234567890", nomorWa("+62 812 3456 7890"))
        assertEquals("62812345678", nomorWa("812345678"))
        assertEquals(null, nomorWa("0812"))
        // A stored mode this version doesn't know falls back to System, keeping the theme.
        app.getSharedPreferences("tampilan", Context.MODE_PRIVATE).edit()
            .putString("mode", "Senja").putString("tema", "tosca").commit()
        val stored = AppearanceStore(app).state.value
        assertEquals(ColorMode.System to "tosca", stored.mode to stored.themeId)
    }
}
