/*
 * Drives the calendar, agenda, home dues and reminder screens, then push handling. Bills, debts
 * and agenda entries are seeded through the server's API, and its state is read under a lock. Push
 * tests build PengingatService with Robolectric, hand it a RemoteMessage directly, read the posted
 * notifications from the shadow NotificationManager, and replay a notification's content intent
 * into the running activity as a new intent. Permission tests answer the activity's last
 * permission request by hand, and the read-only test switches DebugSimulation and recreates the
 * activity. A second class starts signed out to follow device registration across sign-in, logout
 * and a second sign-in.
 */
package id.nordeto.keuangan.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import id.nordeto.keuangan.AppTest
import id.nordeto.keuangan.data.DebugSimulation
import id.nordeto.keuangan.push.PengingatService
import id.nordeto.keuangan.standin.Family
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs K1-K7 (calendar, agenda, dues) and M1-M5 (reminders and push) from the launcher against the
 * stand-in server, then the rules and error paths they rest on.
 */
@Config(qualifiers = "w411dp-h891dp")
class CalendarRemindersJobsTest : AppTest() {
    private val today = LocalDate.now()
    /**
     * An Indonesian locale, so dates formatted here can be compared with the app's day and month
     * names.
     */
    private val indo = Locale("id", "ID")

    // ---- seeding through the server's API -------------------------------------------------------

    private fun account() = created(
        "POST", "accounts",
        """{"name":"Dompet Budi","type":"tunai","owner_id":null,"note":null,"opening_balance":900000,"opening_date":"$today"}""",
    )

    /**
     * Lazy, so the category is created at most once per test instance, and only in tests that seed
     * a bill or a debt.
     */
    private val spending by lazy {
        created("POST", "categories", """{"name":"Rumah Tangga Uji","kind":"out","group_id":null,"is_active":true}""")
    }

    /**
     * No account is attached to the bill, and the amount defaults to 150,000.
     */
    private fun bill(name: String, startsOn: LocalDate, amount: Long = 150000) = created(
        "POST", "bills",
        """{"name":"$name","kind":"out","category_id":$spending,"account_id":null,"amount":$amount,"every_months":1,
           "starts_on":"$startsOn","ends_on":null,"note":null}""",
    )

    /**
     * A credit debt with a single 300,000 total due on dueOn and no instalments.
     */
    private fun debt(who: String, dueOn: LocalDate) = created(
        "POST", "debts",
        """{"kind":"payable","mode":"credit","counterparty":"$who","note":null,"total":300000,"due_on":"$dueOn",
           "started_on":"$today","category_id":$spending}""",
    )

    /**
     * Each nullable value goes into the JSON as null or as a quoted string. Every agenda asks for
     * reminders 60 and 1440, which the detail screen in k4 lists as one hour and one day before.
     */
    private fun agenda(
        title: String, on: LocalDate, time: String? = "19:00", repeat: String = "none", note: String? = null, until: LocalDate? = null,
    ) = created(
        "POST", "agenda",
        """{"title":"$title","note":${note?.let { "\"$it\"" }},"starts_on":"$on","start_time":${time?.let { "\"$it\"" }},
           "repeat":"$repeat","repeat_until":${until?.let { "\"$it\"" }},"shared":false,"reminders":[60,1440]}""",
    )

    /**
     * Runs read on the seeded user's family while holding the server.state lock. !! fails the test
     * if that family is missing.
     */
    private fun <T> family(read: Family.() -> T): T =
        synchronized(server.state) { server.state.familyOf("budi")!!.read() }

    private fun budiId() = synchronized(server.state) { server.state.userByUsername("budi")!!.id }

    // ---- screen helpers -------------------------------------------------------------------------

    private fun calendar() {
        open("Kalender")
        waitForText("Hari ini")
    }

    /**
     * Waits up to 10 seconds for a node whose content description contains text, then clicks the
     * first match.
     */
    private fun clickDescribed(text: String) {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(hasContentDescription(text, substring = true)).onFirst().performClick()
        compose.waitForIdle()
    }

    /**
     * Waits up to 10 seconds until no node shows text, and fails on timeout.
     */
    private fun gone(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Checks once, with no waiting.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private val notifications get() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Delivers a push to the messaging service as FCM would. */
    private fun push(data: Map<String, String>) {
        // A fresh service is built and created for each push, and its message handler is then
        // called directly.
        val service = Robolectric.buildService(PengingatService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data))
    }

    /** Taps the notification: its content intent reaches the running MainActivity as a new intent. */
    private fun tapNotification(n: Notification) {
        val started = shadowOf(n.contentIntent).savedIntent
        compose.activityRule.scenario.onActivity {
            // MainActivity keeps the new intent; the scenario finds its activity by the launch intent.
            val launch = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, started)
            it.intent = launch
        }
        compose.waitForIdle()
    }

    /**
     * Grants the permission through the shadow application, with no dialog involved.
     */
    private fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    // ---- K: calendar and agenda -----------------------------------------------------------------

    @Test
    fun k1_monthShowsTheDayAndTheNextSevenDays() {
        // Today gets one bill, one debt and one agenda. Tomorrow's agenda has no time and counts
        // only in the next-seven-days section.
        bill("Listrik PLN", today)
        debt("Toko Maju", today)
        agenda("Arisan RT", today)
        agenda("Servis motor", today.plusDays(1), time = null)
        calendar()
        waitForText("Hari ini · 1 tagihan, 1 cicilan, 1 agenda")
        waitForText("Listrik PLN")
        waitForText("Toko Maju")
        waitForText("Arisan RT")
        waitForText("7 hari ke depan · 1 agenda")
        waitForText("Servis motor")
        // The grid cell of today speaks its items.
        assertTrue(compose.onAllNodes(hasContentDescription("hari ini, 1 tagihan, 1 cicilan, 1 agenda", substring = true))
            .fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun k2_addAnAgendaOnAChosenDate() {
        // The first of the month, or the second when today is the first, so the chosen day is
        // never today and the saved date proves the picked cell was used.
        val chosen = today.withDayOfMonth(if (today.dayOfMonth == 1) 2 else 1)
        calendar()
        // Grid cells are found by their spoken date: the full weekday, day and month name in
        // Indonesian.
        clickDescribed(chosen.format(DateTimeFormatter.ofPattern("EEEE d MMMM", indo)))
        waitForText(chosen.format(DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", indo)))
        tap("Tambah")
        waitForText("Tambah di ${tanggal(chosen.toString())}")
        waitForText("Tagihan rutin")
        waitForText("Hutang atau piutang")
        tap("Agenda")
        waitForText("Agenda baru")
        field("Judul").performTextInput("Kerja bakti")
        button("Simpan agenda").tap()
        waitForText("Agenda Kerja bakti ${tanggal(chosen.toString())} tersimpan.")
        assertEquals(chosen, family { agendas.single().startsOn })
    }

    @Test
    fun k3_emptyTitleIsRefused_thenAWeeklySharedAgendaIsSavedAndEdited() {
        calendar()
        tap("Tambah")
        tap("Agenda")
        waitForText("Agenda baru")
        button("Simpan agenda").tap()
        waitForText("Isi judul agendanya, mis. Bayar SPP.")
        field("Judul").performTextInput("Rapat RT")
        compose.onAllNodesWithText("Tidak diulang").onFirst().performClick()
        tap("Setiap minggu")
        tap("Semua anggota")
        tap("1 hari")
        button("Simpan agenda").tap()
        waitForText("Agenda Rapat RT ${tanggal(today.toString())} tersimpan.")
        // No time was entered, so 09:00 comes from the form. The shared switch and the reminder
        // pair are stored as asserted.
        family { agendas.single() }.let {
            assertEquals("weekly", it.repeat)
            assertEquals("09:00", it.startTime)
            assertEquals(listOf(60, 1440), it.reminders)
            assertTrue(it.shared)
        }

        tap("Rapat RT")
        tap("Ubah agenda", substring = true)
        waitForText("Simpan perubahan")
        field("Judul").performTextClearance()
        field("Judul").performTextInput("Rapat RW")
        button("Simpan perubahan").tap()
        waitForText("Perubahan agenda Rapat RW tersimpan.")
        assertEquals("Rapat RW", family { agendas.single().title })
    }

    @Test
    fun k4_detailShowsTheAgendaAndDeletesItAfterConfirming() {
        agenda("Arisan RT", today, repeat = "weekly", note = "Bawa kue", until = today.plusMonths(3))
        calendar()
        tap("Arisan RT")
        waitForText("Agenda pribadi")
        waitForText("Pukul 19.00")
        // substring = false requires the whole label, repeat rule and end date together.
        waitForText("Setiap minggu · sampai ${tanggal(today.plusMonths(3).toString())}", substring = false)
        waitForText("1 jam sebelumnya, 1 hari sebelumnya")
        waitForText("Bawa kue")
        tap("Hapus agenda", substring = true)
        waitForText("Hapus agenda ini?")
        waitForText("Arisan RT berulang setiap minggu. Semua kemunculannya dihapus")
        button("Hapus").tap()
        waitForText("Agenda Arisan RT dihapus.")
        assertTrue(family { agendas.isEmpty() })
    }

    @Test
    fun k5_markAnOccurrenceDoneAndUndone() {
        val a = agenda("Arisan RT", today)
        calendar()
        clickDescribed("Tandai selesai: Arisan RT")
        waitForText("Ditandai sudah dilakukan")
        waitForText("Selesai · ditandai")
        // agendaDone maps an agenda id to its done dates. Marking today records exactly today, and
        // undoing leaves none.
        assertEquals(setOf(today), family { agendaDone[a]!!.keys.toSet() })
        clickDescribed("Batalkan tanda selesai: Arisan RT")
        waitForText("Ditandai belum selesai")
        assertTrue(family { agendaDone[a].isNullOrEmpty() })
    }

    @Test
    fun k6_payABillAndADebtFromTheCalendar() {
        account()
        bill("Listrik PLN", today)
        debt("Toko Maju", today)
        calendar()
        waitForText("Listrik PLN")
        compose.onAllNodesWithText("Bayar")[0].performClick()
        waitForText("Bayar tagihan")
        tap("Bayar Rp 150.000")
        waitForText("Listrik PLN periode")
        waitForText("Lunas")
        // A settled period shows no pay button, so after the bill is paid the first remaining
        // button belongs to the debt.
        compose.onAllNodesWithText("Bayar").onFirst().performClick()
        waitForText("Bayar hutang")
        // Choosing the full 300,000 settles the credit in a single payment.
        tap("Semua Rp 300.000")
        tap("Bayar Rp 300.000")
        waitForText("Toko Maju: dibayar Rp 300.000")
        family { assertEquals("settled", debts.single().status) }
    }

    @Test
    fun k7_homeListsTheDuesOfTheNextFourteenDays() {
        // A bill three days overdue and a debt due in five days both fall within the home list.
        bill("Air PDAM", today.minusDays(3))
        debt("Toko Maju", today.plusDays(5))
        // Switching to another tab and back brings up the home screen again after seeding.
        tab("Laporan")
        tab("Beranda")
        waitForText("Jatuh tempo 14 hari")
        waitForText("Air PDAM")
        waitForText("Toko Maju")
        tap("Air PDAM")
        waitForText("Tagihan rutin")
    }

    // ---- M: reminders and push ------------------------------------------------------------------

    @Test
    fun m1_reminderSettingsAreSavedAndReadBack() {
        open("Pengingat")
        waitForText("Ingatkan tagihan rutin")
        // Picks three days before for bills. Tapping the agenda switch then turns agenda reminders
        // off.
        compose.onAllNodesWithText("1 hari sebelumnya").onFirst().performClick()
        tap("3 hari sebelumnya")
        tap("Ingatkan agenda")
        button("Simpan pengingat").tap()
        waitForText("Pengingat tersimpan.")
        // reminderPrefs is keyed by user id.
        family { reminderPrefs[budiId()]!! }.let {
            assertEquals(3, it.billsDaysBefore)
            assertEquals(false, it.agendaEnabled)
        }
        // Leaving and reopening the screen shows that the saved choice is read back.
        tab("Beranda")
        open("Pengingat")
        waitForText("3 hari sebelumnya")
    }

    @Test
    fun m2_thisPhoneIsRegisteredWithATokenFromTheStandIn() {
        open("Pengingat")
        waitForText("HP ini terdaftar untuk notifikasi")
        waitForText("1 perangkat terdaftar di akun Anda.", substring = false)
        val device = family { devices.single() }
        // The device token begins with local-, and the device belongs to the signed-in user on the
        // android platform.
        assertTrue(device.token.startsWith("local-"))
        assertEquals(budiId(), device.userId)
        assertEquals("android", device.platform)
    }

    @Test
    fun m3_aTestNotificationReportsTheDeviceCount() {
        open("Pengingat")
        waitForText("HP ini terdaftar untuk notifikasi")
        tap("Kirim notifikasi uji")
        waitForText("Notifikasi uji terkirim ke 1 perangkat Anda.")
    }

    @Test
    fun m4_theNotificationPermissionIsAskedAndGranted() {
        open("Pengingat")
        waitForText("Notifikasi belum diizinkan")
        tap("Izinkan notifikasi")
        answerPermission(granted = true)
        gone("Notifikasi belum diizinkan")
    }

    private fun answerPermission(granted: Boolean) {
        // Checks that only the notification permission was requested and sets the shadow grant or
        // denial to match. It then hands the activity the result under the same request code.
        compose.activityRule.scenario.onActivity { activity: Activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
            if (granted) allowNotifications() else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(
                asked.requestCode, asked.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED),
            )
        }
        compose.waitForIdle()
    }

    @Test
    fun m5_aPushedReminderShowsANotificationAndItsTapOpensTheAgenda() {
        // Notifications are allowed before the push. The data carries type, id and date so the tap
        // can open that agenda occurrence.
        val a = agenda("Arisan RT", today)
        allowNotifications()
        waitForText("Beranda")
        push(mapOf("type" to "agenda", "id" to "$a", "date" to "$today", "title" to "Pengingat agenda",
            "body" to "Agenda Arisan RT: hari ini 19:00"))
        val n = notifications.single()
        // The notification is posted on the pengingat channel with the push's title.
        assertEquals("pengingat", n.channelId)
        assertEquals("Pengingat agenda", n.extras.getString(Notification.EXTRA_TITLE))
        tapNotification(n)
        waitForText("Agenda pribadi")
        waitForText("Pukul 19.00")
        waitForText("Tandai selesai")
    }

    // ---- rules and error paths ------------------------------------------------------------------

    @Test
    fun settledBillPeriodsShowTheirStateWithoutAPayButton() {
        val account = account()
        // One bill is paid and one skipped for today's period through the API, and neither may
        // show a pay button.
        val paid = bill("Listrik PLN", today)
        val skipped = bill("Air PDAM", today)
        api("POST", "bills/$paid/pay", """{"due_on":"$today","amount":150000,"account_id":$account,"date":"$today","note":null}""")
        api("POST", "bills/$skipped/skip", """{"due_on":"$today"}""")
        calendar()
        waitForText("Listrik PLN")
        waitForText("Lunas")
        waitForText("Dilewati")
        assertTrue(!shows("Bayar"))
    }

    @Test
    fun pushesWithoutPermissionPostNothing_andABillPushOpensBills() {
        val b = bill("Listrik PLN", today)
        waitForText("Beranda")
        // The first push arrives without the permission and posts nothing. After granting, the
        // same push posts exactly one notification.
        push(mapOf("type" to "bill", "id" to "$b", "date" to "$today", "title" to "Tagihan", "body" to "Listrik PLN"))
        assertTrue(notifications.isEmpty())
        allowNotifications()
        push(mapOf("type" to "bill", "id" to "$b", "date" to "$today", "title" to "Tagihan", "body" to "Listrik PLN"))
        tapNotification(notifications.single())
        waitForText("Listrik PLN")
        waitForText("Tagihan rutin")
    }

    @Test
    fun anAgendaPushWithoutADateOpensTheAgendaAtItsNextDate() {
        val a = agenda("Servis motor", today.plusDays(3))
        allowNotifications()
        waitForText("Beranda")
        // With no date key, the tap opens the agenda at its next occurrence, three days ahead.
        push(mapOf("type" to "agenda", "id" to "$a", "title" to "Pengingat", "body" to "Servis motor"))
        tapNotification(notifications.single())
        waitForText("Servis motor")
        waitForText("Agenda pribadi")
        waitForText(today.plusDays(3).format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", indo)))
    }

    @Test
    fun aDeniedPermissionTellsWhereToAllowIt() {
        open("Pengingat")
        tap("Izinkan notifikasi")
        answerPermission(granted = false)
        // After a denial the screen points to the system settings instead of asking again.
        waitForText("Izin pernah ditolak. Buka Setelan")
    }

    @Test
    fun readOnlyCalendarAndRemindersOfferNoWrites() {
        agenda("Arisan RT", today)
        waitForText("Lainnya")
        try {
            // The read-only simulation takes effect once the activity is recreated. The calendar
            // and reminders then lack add, mark-done and save actions.
            DebugSimulation.accept(Intent().putExtra("simulate", "readonly"))
            compose.activityRule.scenario.recreate()
            calendar()
            waitForText("Arisan RT")
            assertTrue(!shows("Tambah"))
            assertTrue(compose.onAllNodes(hasContentDescription("Tandai selesai", substring = true)).fetchSemanticsNodes().isEmpty())
            tab("Beranda")
            open("Pengingat")
            waitForText("Ingatkan tagihan rutin")
            assertTrue(!shows("Simpan pengingat"))
        } finally {
            // Runs even when an assertion throws, so this second accept call is never skipped.
            DebugSimulation.accept(Intent().putExtra("simulate", ""))
        }
    }
}

/** M6: signed in through the app, the phone registered; after logout reminders stop until the next sign-in. */
@Config(qualifiers = "w411dp-h891dp")
class ReminderLogoutJobsTest : AppTest(signedIn = false) {

    /**
     * Waits for the sign-in screen, signs in the registered user and waits for the main tabs.
     */
    private fun signIn() {
        waitForText("Lupa kata sandi?")
        field("Username").performTextInput("budi")
        field("Kata sandi").performTextInput("rahasia-123")
        button("Masuk").tap()
        waitForText("Lainnya")
    }

    /**
     * Counts the devices registered for the family, under the lock.
     */
    private fun devices() = synchronized(server.state) { server.state.familyOf("budi")!!.devices.size }

    private fun push() {
        val service = Robolectric.buildService(PengingatService::class.java).create().get()
        // A push carrying only a title and a body, with no type or id.
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Pengingat", "body" to "Tagihan Listrik PLN")))
    }

    private val notifications get() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun m6_afterLogoutRemindersStopUntilTheNextSignIn() {
        // The permission is granted up front, so only the sign-in state decides whether a push
        // shows.
        register("Keluarga Uji", "budi")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        open("Pengingat")
        waitForText("HP ini terdaftar untuk notifikasi")
        assertEquals(1, devices())

        tab("Lainnya")
        button("Keluar").tap()
        waitForText("Keluar dari aplikasi?")
        button("Keluar").tap()
        waitForText("Lupa kata sandi?")
        // Logout removes this phone's device record, and a push then posts nothing.
        assertEquals(0, devices())
        push()
        assertTrue(notifications.isEmpty())

        signIn()
        open("Pengingat")
        waitForText("HP ini terdaftar untuk notifikasi")
        // Signing in again registers one device, and the next push shows exactly one notification.
        assertEquals(1, devices())
        push()
        assertEquals(1, notifications.size)
    }
}
