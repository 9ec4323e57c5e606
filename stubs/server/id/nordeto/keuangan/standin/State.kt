/*
 * Stand-in for the Keuangan app's backend, written for tests and local runs: not the real service.
 * This file holds the in-memory state (families, users, ledger, schedules, subscription, portal) and
 * the fixed catalogs (permissions, roles, plans, category templates). Everything is public and mutable
 * so a test can reach into it (e.g. lapse a subscription or suspend a family); nothing here is persisted.
 */
package id.nordeto.keuangan.standin

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.CopyOnWriteArrayList

val JAKARTA: ZoneId = ZoneId.of("Asia/Jakarta")
private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")

fun today(): LocalDate = LocalDate.now(JAKARTA)
fun nowStamp(): String = OffsetDateTime.now(JAKARTA).format(STAMP)
fun parseDate(s: String?): LocalDate? = s?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
fun daysBetween(a: LocalDate, b: LocalDate): Long = ChronoUnit.DAYS.between(a, b)

/** The date [months] months after [start], on day [day] of that month, clamped to the month's end (31 → 30/28). */
fun monthStep(start: LocalDate, months: Long, day: Int = start.dayOfMonth): LocalDate {
    val m = start.withDayOfMonth(1).plusMonths(months)
    return m.withDayOfMonth(minOf(day, m.lengthOfMonth()))
}

// ---------------------------------------------------------------------------------------------
// Fixed catalogs
// ---------------------------------------------------------------------------------------------

class PermissionModule(val module: String, val label: String, val permissions: List<Pair<String, String>>)

val PERMISSION_CATALOG = listOf(
    PermissionModule("transactions", "Transaksi", listOf(
        "transactions.view" to "Melihat daftar transaksi",
        "transactions.create" to "Mencatat uang masuk, keluar, dan pindah saldo",
        "transactions.manage" to "Memakai semua akun dan membatalkan transaksi siapa pun",
    )),
    PermissionModule("reports", "Laporan", listOf("reports.view" to "Melihat ringkasan dan laporan")),
    PermissionModule("accounts", "Akun & dompet", listOf(
        "accounts.view" to "Melihat akun dan saldonya",
        "accounts.manage" to "Menambah, mengubah, dan menonaktifkan akun",
    )),
    PermissionModule("categories", "Pos & kategori", listOf(
        "categories.view" to "Melihat pos dan kategori",
        "categories.manage" to "Menambah dan mengubah pos dan kategori",
    )),
    PermissionModule("projects", "Usaha & proyek", listOf(
        "projects.view" to "Melihat usaha dan proyek",
        "projects.manage" to "Membuat, mendanai, dan menyelesaikan proyek",
    )),
    PermissionModule("bills", "Tagihan rutin", listOf(
        "bills.view" to "Melihat tagihan rutin",
        "bills.manage" to "Menambah dan mengubah tagihan rutin",
        "bills.pay" to "Mencatat pembayaran tagihan",
    )),
    PermissionModule("debts", "Hutang & piutang", listOf(
        "debts.view" to "Melihat hutang dan piutang",
        "debts.manage" to "Mencatat dan mengubah hutang dan piutang",
        "debts.pay" to "Mencatat pembayaran cicilan",
    )),
    PermissionModule("budgets", "Anggaran", listOf(
        "budgets.view" to "Melihat anggaran bulanan",
        "budgets.manage" to "Mengatur anggaran dan target tabungan",
    )),
    PermissionModule("calendar", "Kalender & agenda", listOf(
        "calendar.view" to "Melihat kalender dan pengingat",
        "calendar.manage" to "Mengelola agenda bersama",
    )),
    PermissionModule("users", "Anggota keluarga", listOf("users.manage" to "Menambah dan mengatur anggota keluarga")),
    PermissionModule("roles", "Peran & izin", listOf(
        "roles.view" to "Melihat peran dan izinnya",
        "roles.create" to "Membuat peran baru",
        "roles.update" to "Mengubah izin peran",
        "roles.delete" to "Menghapus peran",
    )),
    PermissionModule("subscription", "Langganan", listOf("subscription.manage" to "Mengatur dan membayar langganan")),
    PermissionModule("settings", "Pengaturan", listOf("settings.manage" to "Mengubah identitas keluarga dan isi siap pakai")),
)
val ALL_PERMISSIONS: List<String> = PERMISSION_CATALOG.flatMap { m -> m.permissions.map { it.first } }

const val HEAD_ROLE = "kepala_keluarga"

/** Roles every new family starts with: (name, label, description, permissions, protected). */
val STARTER_ROLES: List<Triple<Pair<String, String>, String, Set<String>>> = listOf(
    Triple(HEAD_ROLE to "Kepala keluarga", "Memegang semua izin, termasuk langganan dan anggota.", ALL_PERMISSIONS.toSet()),
    Triple("pasangan" to "Pasangan", "Ikut mengelola keuangan keluarga sehari-hari.", ALL_PERMISSIONS.toSet() -
        setOf("subscription.manage", "roles.create", "roles.update", "roles.delete")),
    Triple("petugas" to "Petugas", "Mencatat transaksi dan membayar tagihan dari akun yang dipegangnya.", setOf(
        "transactions.view", "transactions.create", "accounts.view", "categories.view", "projects.view",
        "bills.view", "bills.pay", "debts.view", "debts.pay", "calendar.view", "budgets.view")),
    Triple("anggota" to "Anggota", "Melihat catatan dan kalender keluarga.", setOf(
        "transactions.view", "accounts.view", "categories.view", "calendar.view", "reports.view")),
)

class PlanDef(val code: String, val label: String, val price: Long, val users: Int?, val accounts: Int?, val audience: String, val features: List<String>)

val PLANS = listOf(
    PlanDef("dasar", "Dasar", 19_000, 2, 5, "Pasangan atau keluarga kecil",
        listOf("Catatan transaksi & laporan", "Tagihan rutin", "Anggaran bulanan")),
    PlanDef("keluarga", "Keluarga", 39_000, 6, 15, "Keluarga dengan beberapa pemegang uang",
        listOf("Semua isi paket Dasar", "Hutang & piutang", "Kalender & pengingat", "Peran & izin")),
    PlanDef("usaha", "Usaha Keluarga", 79_000, 15, null, "Keluarga yang juga menjalankan usaha",
        listOf("Semua isi paket Keluarga", "Usaha & proyek", "Akun tanpa batas")),
)
const val TRIAL_PLAN = "keluarga"
const val TRIAL_DAYS = 30
const val GRACE_DAYS = 7
const val EXPIRING_DAYS = 7
/** Months a transfer invoice may cover, with the free months added on top. */
val MONTH_OPTIONS = listOf(1 to 0, 3 to 0, 6 to 1, 12 to 2)
fun plan(code: String?): PlanDef? = PLANS.firstOrNull { it.code == code }

/** Bank account shown for renewals by transfer (stand-in values, not a real account). */
val BILLING_BANK = mapOf("name" to "Bank Contoh (stand-in)", "account" to "0000000000",
    "holder" to "Keuangan Stand-in", "whatsapp" to "0800-0000-0000")

/** Template sets: group name → expense categories, plus income categories. */
class TemplateSet(val key: String, val label: String, val groups: List<Pair<String, List<String>>>, val income: List<String>)

val TEMPLATES = listOf(
    TemplateSet("rumah_tangga", "Rumah tangga", listOf(
        "Kebutuhan pokok" to listOf("Belanja dapur", "Listrik", "Air", "Gas"),
        "Rumah" to listOf("Sewa rumah", "Perbaikan rumah", "Internet & pulsa"),
        "Transportasi" to listOf("Bensin", "Parkir & tol", "Servis kendaraan"),
        "Anak & pendidikan" to listOf("Uang sekolah", "Jajan anak"),
        "Kesehatan & sosial" to listOf("Obat & dokter", "Zakat & sedekah", "Kondangan"),
    ), listOf("Gaji", "Bonus", "Hadiah", "Usaha sampingan")),
    TemplateSet("usaha", "Usaha", listOf(
        "Operasional usaha" to listOf("Bahan baku", "Sewa tempat usaha", "Gaji karyawan"),
        "Pemasaran" to listOf("Iklan", "Ongkos kirim"),
    ), listOf("Penjualan", "Jasa")),
)

/** Android Firebase client values handed to the app (plausible local values; no Google project behind them). */
val FIREBASE_ANDROID = mapOf(
    "project_id" to "keuangan-standin",
    "app_id" to "1:000000000000:android:0000000000000000",
    "api_key" to "AIzaSyStandInLocalKey000000000000000000",
    "sender_id" to "000000000000",
)

/** Passwords that appear in leak lists; the server refuses them. */
val LEAKED_PASSWORDS = setOf("password123", "1234567890", "qwerty12345", "12345678910", "admin12345",
    "password1234", "abc1234567", "1q2w3e4r5t", "iloveyou123", "indonesia123")

// ---------------------------------------------------------------------------------------------
// Entities
// ---------------------------------------------------------------------------------------------

class Role(val id: Int, var name: String, var displayName: String, var description: String?,
           var permissions: MutableSet<String>, val isProtected: Boolean)

class User(val id: Int, val familyId: Int, var name: String, var username: String, var email: String?,
           var phone: String?, var roleId: Int, var password: String) {
    var isActive = true
    var lastLoginAt: String? = null
    val createdAt = nowStamp()
}

class Session(val token: String, val userId: Int, val deviceName: String?)

class Account(val id: Int, var name: String, var type: String, var ownerId: Int?, var note: String?,
              val openingBalance: Long, val openingDate: LocalDate) {
    var isActive = true
    var projectId: Int? = null
}

class Tx(val id: Int, val no: String, val date: LocalDate, val type: String, val amount: Long,
         val accountId: Int, val toAccountId: Int?, val categoryId: Int?, val note: String?,
         val recordedBy: Int, val system: Boolean = false, val financing: Boolean = false,
         val sourceType: String? = null, val sourceId: Int? = null) {
    val createdAt = nowStamp()
    var cancelled = false
    var cancelledAt: String? = null
    var cancelledBy: Int? = null
    var cancelDate: LocalDate? = null
}

class Category(val id: Int, var name: String, var kind: String, var groupId: Int?, var isActive: Boolean = true)

class Group(val id: Int, var name: String, var description: String?, var isActive: Boolean, val color: Int?)

class Project(val id: Int, var name: String, var client: String?, var note: String?, var startedOn: LocalDate, val accountId: Int) {
    var status = "aktif"
    var finishedOn: LocalDate? = null
}

/** A settled bill period: paid (with its transaction) or skipped. */
class PeriodRecord(var status: String, var txId: Int? = null)

class Bill(val id: Int, var name: String, var kind: String, var categoryId: Int, var accountId: Int?, var amount: Long,
           var everyMonths: Int, var startsOn: LocalDate, var endsOn: LocalDate?, var note: String?) {
    var isActive = true
    /** Unsettled periods due before this date are closed (set when a paused bill is switched back on). */
    var closedBefore: LocalDate? = null
    val records = sortedMapOf<LocalDate, PeriodRecord>()
}

class DebtPaymentRec(val id: Int, val date: LocalDate, val amount: Long, val principal: Long, val interest: Long,
                     val accountId: Int, val txIds: List<Int>, val note: String?, val recordedBy: Int) {
    var cancelled = false
}

class Debt(val id: Int, val kind: String, val mode: String, var counterparty: String, var note: String?,
           val total: Long, val principal: Long?, var categoryId: Int?, val startedOn: LocalDate) {
    var installments: Int? = null
    var installmentAmount: Long? = null
    var firstDueOn: LocalDate? = null
    var everyMonths: Int? = null
    var dueOn: LocalDate? = null
    var disbursementTxId: Int? = null
    var writtenOff = 0L
    /** active | settled | written_off | cancelled */
    var status = "active"
    val payments = mutableListOf<DebtPaymentRec>()
    val scheduled get() = installments != null
}

class BudgetMonth(val lines: MutableMap<Int, Long> = linkedMapOf(), var savingsTarget: Long? = null)

class Agenda(val id: Int, var title: String, var note: String?, var startsOn: LocalDate, var startTime: String?,
             var repeat: String, var repeatUntil: LocalDate?, var shared: Boolean, var reminders: List<Int>, val createdBy: Int)

class DoneMark(val doneBy: Int, val doneAt: String)

class Invitation(val id: Int, val email: String, var role: String, val invitedBy: Int) {
    var sentAt: String = nowStamp()
    var expiresOn: LocalDate = today().plusDays(7)
    var status = "pending"
}

class Device(var token: String, var platform: String, var deviceName: String?, val userId: Int)

class ReminderPrefs {
    var billsEnabled = true; var billsDaysBefore = 1; var billsTime = "08:00"
    var debtsEnabled = true; var debtsDaysBefore = 1; var debtsTime = "08:00"
    var agendaEnabled = true
}

/** The family's subscription. Tests may move [endsOn] into the past to lapse it. */
class SubscriptionState(var plan: String, var isTrial: Boolean, var endsOn: LocalDate, var graceDays: Int = GRACE_DAYS) {
    val daysLeft get() = daysBetween(today(), endsOn).toInt()
    val status get() = when {
        daysLeft >= 0 -> "active"
        daysLeft + graceDays > 0 -> "grace"
        else -> "expired"
    }
    val readOnly get() = status == "expired"

    /** Extends the paid period by [months] from the later of today and the day after the current end. */
    fun extend(planCode: String, months: Int) {
        val start = maxOf(today(), endsOn.plusDays(1))
        endsOn = start.plusMonths(months.toLong()).minusDays(1)
        plan = planCode
        isTrial = false
    }
}

/** A renewal by bank transfer. Status pending | paid | cancelled; only a test may set `paid`. */
class SubInvoice(val id: Int, val number: String, val plan: String, val months: Int, val free: Int, val amount: Long,
                 val dueOn: LocalDate, val periodStartsOn: LocalDate, val periodEndsOn: LocalDate) {
    var status = "pending"
    val createdAt = nowStamp()
    /** Set once a paid invoice has extended the subscription. */
    var applied = false
}

class PortalPending(val methodCode: String, val methodName: String, val vaNumber: String?, val paymentUrl: String?,
                    val amount: Long, val fee: Long, val expiresAt: String)

/** Portal invoice. Status belum_bayar | menunggu_verifikasi | lunas | batal; only a test may set `lunas`. */
class PortalInvoice(val id: Int, val number: String, val planCode: String, val cycle: String, val total: Long) {
    var status = "belum_bayar"
    val createdAt = nowStamp()
    val dueOn: LocalDate = today().plusDays(3)
    var pending: PortalPending? = null
    var applied = false
}

class PortalAccount(val phone: String) {
    val invoices = mutableListOf<PortalInvoice>()
}

class Family(val id: Int, var name: String, var kind: String, var address: String?, val subscription: SubscriptionState) {
    /** A suspended family gets 401 TENANT_SUSPENDED on every call but plans/register. Tests set this. */
    var suspended = false
    val roles = mutableListOf<Role>()
    val users = mutableListOf<User>()
    val accounts = mutableListOf<Account>()
    val transactions = mutableListOf<Tx>()
    val categories = mutableListOf<Category>()
    val groups = mutableListOf<Group>()
    val projects = mutableListOf<Project>()
    val bills = mutableListOf<Bill>()
    val debts = mutableListOf<Debt>()
    val budgets = mutableMapOf<String, BudgetMonth>()
    val agendas = mutableListOf<Agenda>()
    /** agenda id → occurrence date → who marked it done. */
    val agendaDone = mutableMapOf<Int, MutableMap<LocalDate, DoneMark>>()
    val invitations = mutableListOf<Invitation>()
    val devices = mutableListOf<Device>()
    val reminderPrefs = mutableMapOf<Int, ReminderPrefs>()
    val subscriptionInvoices = mutableListOf<SubInvoice>()
    var portal: PortalAccount? = null
    var txSeq = 0

    val readOnly get() = subscription.readOnly
    fun role(id: Int) = roles.first { it.id == id }
    fun roleOf(u: User) = role(u.roleId)
    fun permissionsOf(u: User): Set<String> = roleOf(u).let { if (it.isProtected) ALL_PERMISSIONS.toSet() else it.permissions }
    fun isHead(u: User) = roleOf(u).isProtected
    fun user(id: Int?) = users.firstOrNull { it.id == id }
    fun account(id: Int?) = accounts.firstOrNull { it.id == id }
    fun category(id: Int?) = categories.firstOrNull { it.id == id }
    fun group(id: Int?) = groups.firstOrNull { it.id == id }
    fun tx(id: Int?) = transactions.firstOrNull { it.id == id }

    /** Applies invoices that were paid (transfer `paid`, portal `lunas`) to the subscription, once each. */
    fun settle() {
        for (inv in subscriptionInvoices) if (inv.status == "paid" && !inv.applied) {
            inv.applied = true
            subscription.extend(inv.plan, inv.months + inv.free)
        }
        portal?.invoices?.forEach { inv ->
            if (inv.status == "lunas" && !inv.applied) {
                inv.applied = true
                subscription.extend(inv.planCode, if (inv.cycle == "tahunan") 12 else 1)
            }
        }
    }
}

class ResetCode(val username: String, val code: String, val expiresAt: Long) {
    var used = false
    var attempts = 0
}

class PortalCodeGrant(val code: String, val familyId: Int, val userId: Int, val expiresAt: Long) { var used = false }
class PortalSession(val token: String, val familyId: Int, val userId: Int)

/** The whole server state. Lock on this object when touching it while the server runs. */
class StandInState {
    val families = CopyOnWriteArrayList<Family>()
    val sessions = mutableMapOf<String, Session>()
    /** Every password-reset code issued, newest last (the same lines go to stdout). */
    val resetCodes = CopyOnWriteArrayList<ResetCode>()
    /** Server log lines (reset codes, invitation links, pushes sent). */
    val log = CopyOnWriteArrayList<String>()
    val idempotent = mutableMapOf<String, Reply>()
    val portalCodes = mutableListOf<PortalCodeGrant>()
    val portalSessions = mutableMapOf<String, PortalSession>()
    /** Push messages "sent" by the test push and the reminder scheduler: (user id, text). */
    val pushes = CopyOnWriteArrayList<Pair<Int, String>>()
    var schedulerLastRun: String? = null
    /** Keys of reminders already pushed, so each is sent once. */
    val sentReminders = mutableSetOf<String>()
    private val counters = mutableMapOf<String, Int>()

    fun nextId(kind: String): Int = (counters.getOrDefault(kind, 0) + 1).also { counters[kind] = it }
    fun users(): List<User> = families.flatMap { it.users }
    fun userByUsername(username: String): User? = users().firstOrNull { it.username.equals(username.trim(), ignoreCase = true) }
    fun familyOf(user: User): Family = families.first { it.id == user.familyId }
    fun family(id: Int): Family? = families.firstOrNull { it.id == id }
    /** The family of a user, by username: a convenience for tests. */
    fun familyOf(username: String): Family? = userByUsername(username)?.let(::familyOf)

    fun log(line: String) {
        log += line
        println("[standin] $line")
    }
}
