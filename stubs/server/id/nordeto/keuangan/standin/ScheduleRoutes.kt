/*
 * Stand-in for the Keuangan app's backend, written for tests and local runs: not the real service.
 * Things with dates: recurring bills and their periods, debts with schedules and payments, the dues
 * list, the calendar (agenda occurrences by repeat rule, bill periods, debt installments), agenda CRUD
 * with done marks, and the reminder scheduler that "pushes" (logs) reminders to registered devices.
 */
package id.nordeto.keuangan.standin

import java.math.BigInteger
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

const val DUE_WINDOW_DAYS = 7L
val BILL_INTERVALS = setOf(1, 2, 3, 4, 6, 12)
val REPEATS = listOf("none", "daily", "weekly", "monthly", "yearly")
private val MONTHS_ID = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")

fun shortDate(d: LocalDate) = "${d.dayOfMonth} ${MONTHS_ID[d.monthValue - 1]} ${d.year}"
fun rupiah(n: Long): String = (if (n < 0) "−" else "") + "Rp " + kotlin.math.abs(n).toString().reversed().chunked(3).joinToString(".").reversed()

/** overdue / due / upcoming for an unsettled date. */
fun openStatus(d: LocalDate): String {
    val t = today()
    return when {
        d.isBefore(t) -> "overdue"
        !d.isAfter(t.plusDays(DUE_WINDOW_DAYS)) -> "due"
        else -> "upcoming"
    }
}
fun isOpen(status: String) = status in setOf("overdue", "due", "upcoming")

// ---------------------------------------------------------------------------------------------
// Bills
// ---------------------------------------------------------------------------------------------

fun scheduleLabel(every: Int) = when (every) { 1 -> "Tiap bulan"; 12 -> "Tiap tahun"; else -> "Tiap $every bulan" }

/** Due dates from starts_on, every N months keeping the day of month (clamped), none after ends_on or [until]. */
fun Bill.dueDates(until: LocalDate): List<LocalDate> {
    val out = mutableListOf<LocalDate>()
    var k = 0L
    while (k < 5000) {
        val d = monthStep(startsOn, k * everyMonths)
        if (d.isAfter(until) || (endsOn != null && d.isAfter(endsOn))) break
        out += d; k++
    }
    return out
}

fun Bill.isDueDate(d: LocalDate) = d in dueDates(d)

fun Bill.periodStatus(d: LocalDate): String {
    records[d]?.let { return it.status }
    if (!isActive) return "closed"
    closedBefore?.let { if (d.isBefore(it)) return "closed" }
    return openStatus(d)
}

/** History and open periods: every date up to today, the first open one after today, and each recorded one after today. */
fun Bill.listedDates(): List<LocalDate> {
    val out = mutableListOf<LocalDate>()
    var openListed = false
    var k = 0L
    while (k < 5000) {
        val d = monthStep(startsOn, k++ * everyMonths)
        if (endsOn != null && d.isAfter(endsOn)) break
        if (!d.isAfter(today()) || d in records) { out += d; continue }
        if (isActive && !openListed) out += d
        openListed = true
        if (records.keys.none { it.isAfter(d) }) break
    }
    return out
}

fun Family.periodJson(b: Bill, d: LocalDate): Any {
    val t = tx(b.records[d]?.txId)
    return obj("due_on" to d, "status" to b.periodStatus(d),
        "transaction" to t?.let { obj("id" to it.id, "no" to it.no, "date" to it.date, "amount" to it.amount, "account" to (account(it.accountId)?.name ?: "-")) })
}

fun Family.billJson(b: Bill): Any {
    val dates = b.listedDates()
    val statuses = dates.associateWith { b.periodStatus(it) }
    val paid = dates.filter { statuses[it] == "paid" }
    return obj(
        "id" to b.id, "name" to b.name, "kind" to b.kind, "category_id" to b.categoryId, "category" to (category(b.categoryId)?.name ?: "-"),
        "group_id" to category(b.categoryId)?.groupId, "account_id" to b.accountId, "account" to account(b.accountId)?.name,
        "amount" to b.amount, "every_months" to b.everyMonths, "schedule" to scheduleLabel(b.everyMonths),
        "starts_on" to b.startsOn, "ends_on" to b.endsOn, "note" to b.note, "is_active" to b.isActive,
        "next" to dates.firstOrNull { isOpen(statuses[it]!!) }?.let { periodJson(b, it) },
        "overdue" to statuses.values.count { it == "overdue" }, "due_soon" to statuses.values.count { it == "due" },
        "last_paid" to paid.lastOrNull()?.let { periodJson(b, it) }, "paid_count" to paid.size,
        "has_history" to b.records.isNotEmpty(), "periods" to dates.map { periodJson(b, it) },
    )
}

// ---------------------------------------------------------------------------------------------
// Debts
// ---------------------------------------------------------------------------------------------

class InstallmentView(val no: Int, val dueOn: LocalDate, val amount: Long, val paid: Long, val status: String)

fun Debt.live() = payments.filter { !it.cancelled }
fun Debt.paid() = live().sumOf { it.amount }
fun Debt.remaining() = maxOf(0, total - paid() - writtenOff)
fun Debt.isPayable() = kind == "payable"
fun Debt.direction() = if (isPayable()) "out" else "in"

fun Debt.installmentViews(): List<InstallmentView> {
    val n = installments ?: return emptyList()
    var left = paid()
    return (0 until n).map { i ->
        val amt = installmentAmount!!
        val due = monthStep(firstDueOn!!, i.toLong() * everyMonths!!)
        val p = minOf(amt, maxOf(0, left)); left -= amt
        val status = when {
            p >= amt -> "paid"
            status == "written_off" || status == "cancelled" -> "closed"
            else -> openStatus(due)
        }
        InstallmentView(i + 1, due, amt, p, status)
    }
}

/** Status of a single-settlement due date. */
fun Debt.singleStatus() = when (status) { "settled" -> "paid"; "active" -> openStatus(dueOn!!); else -> "closed" }

fun Family.debtJson(d: Debt, viewer: User): Any {
    val views = d.installmentViews()
    val disb = tx(d.disbursementTxId)
    val nextDue = if (d.status != "active") null else if (d.scheduled) views.firstOrNull { it.paid < it.amount }?.let { v ->
        obj("no" to v.no, "of" to d.installments, "due_on" to v.dueOn, "amount" to v.amount,
            "overdue" to v.dueOn.isBefore(today()), "overdue_count" to views.count { it.paid < it.amount && it.dueOn.isBefore(today()) })
    } else d.dueOn?.let { obj("no" to null, "of" to null, "due_on" to it, "amount" to d.remaining(),
        "overdue" to it.isBefore(today()), "overdue_count" to if (it.isBefore(today())) 1 else 0) }
    val perms = permissionsOf(viewer)
    return obj(
        "id" to d.id, "kind" to d.kind, "mode" to d.mode, "counterparty" to d.counterparty, "note" to d.note, "total" to d.total,
        "principal" to d.principal, "interest_total" to (d.principal?.let { d.total - it } ?: 0L),
        "category_id" to d.categoryId, "category" to category(d.categoryId)?.name, "started_on" to d.startedOn,
        "disbursement" to disb?.let { obj("id" to it.id, "no" to it.no, "date" to it.date, "account_id" to it.accountId,
            "account" to (account(it.accountId)?.name ?: "-"), "cancelled" to it.cancelled) },
        "schedule" to if (d.scheduled) obj("installments" to d.installments, "installment_amount" to d.installmentAmount,
            "first_due_on" to d.firstDueOn, "every_months" to d.everyMonths,
            "label" to "${d.installments}× ${rupiah(d.installmentAmount!!)} ${scheduleLabel(d.everyMonths!!).lowercase()}") else null,
        "due_on" to d.dueOn, "paid" to d.paid(), "principal_paid" to d.live().sumOf { it.principal },
        "interest_paid" to d.live().sumOf { it.interest }, "remaining" to d.remaining(), "written_off" to d.writtenOff,
        "status" to d.status, "next_due" to nextDue, "payments_count" to d.live().size,
        "installment_list" to views.map { obj("no" to it.no, "due_on" to it.dueOn, "amount" to it.amount, "paid" to it.paid, "status" to it.status) },
        "payments" to d.payments.sortedByDescending { it.id }.map { p ->
            obj("id" to p.id, "paid_on" to p.date, "amount" to p.amount, "principal" to p.principal, "interest" to p.interest,
                "account" to (account(p.accountId)?.name ?: "-"), "no" to tx(p.txIds.firstOrNull())?.no, "note" to p.note,
                "recorded_by" to user(p.recordedBy)?.name, "cancelled" to p.cancelled,
                "cancellable" to (!p.cancelled && d.status in setOf("active", "settled") && !readOnly &&
                    (p.recordedBy == viewer.id || "debts.manage" in perms)))
        },
    )
}

/** The principal share of a payment, cumulative pro-rata (the client's previewSplit). */
fun Debt.principalShare(amount: Long): Long {
    val p = principal
    if (mode != "loan" || p == null || p >= total) return amount
    val dueCum = (BigInteger.valueOf(paid() + amount) * BigInteger.valueOf(p) / BigInteger.valueOf(total)).toLong()
    val paidPrincipal = live().sumOf { it.principal }
    return maxOf(0, minOf(amount, dueCum - paidPrincipal, p - paidPrincipal))
}

// ---------------------------------------------------------------------------------------------
// Agenda
// ---------------------------------------------------------------------------------------------

fun Agenda.nth(k: Long): LocalDate = when (repeat) {
    "daily" -> startsOn.plusDays(k)
    "weekly" -> startsOn.plusWeeks(k)
    "monthly" -> monthStep(startsOn, k)
    "yearly" -> monthStep(startsOn, 12 * k)
    else -> startsOn
}

fun Agenda.occurrences(from: LocalDate, to: LocalDate): List<LocalDate> {
    if (repeat == "none") return if (!startsOn.isBefore(from) && !startsOn.isAfter(to)) listOf(startsOn) else emptyList()
    val end = repeatUntil?.let { minOf(it, to) } ?: to
    val out = mutableListOf<LocalDate>()
    var k = if (repeat == "daily" && from.isAfter(startsOn)) daysBetween(startsOn, from) else 0L
    while (true) {
        val d = nth(k++)
        if (d.isAfter(end)) break
        if (!d.isBefore(from)) out += d
    }
    return out
}

fun Agenda.repeatLabel(): String =
    when (repeat) { "daily" -> "Setiap hari"; "weekly" -> "Setiap minggu"; "monthly" -> "Setiap bulan"; "yearly" -> "Setiap tahun"; else -> "Sekali" }

fun Family.canEdit(a: Agenda, u: User) = a.createdBy == u.id || (a.shared && "calendar.manage" in permissionsOf(u))
fun Family.visible(a: Agenda, u: User) = a.shared || a.createdBy == u.id

fun Family.agendaJson(a: Agenda, viewer: User) = obj(
    "id" to a.id, "title" to a.title, "note" to a.note, "starts_on" to a.startsOn, "start_time" to a.startTime,
    "all_day" to (a.startTime == null), "repeat" to a.repeat, "repeat_until" to a.repeatUntil, "repeat_label" to a.repeatLabel(),
    "next_on" to a.occurrences(maxOf(today(), a.startsOn), today().plusYears(11)).firstOrNull(),
    "shared" to a.shared, "reminders" to a.reminders, "created_by" to user(a.createdBy)?.name,
    "mine" to (a.createdBy == viewer.id), "can_edit" to canEdit(a, viewer),
)

fun Family.occurrenceJson(a: Agenda, d: LocalDate): Any {
    val mark = agendaDone[a.id]?.get(d)
    return obj("id" to a.id, "date" to d, "status" to if (mark != null) "done" else "open",
        "done_by" to mark?.let { user(it.doneBy)?.name }, "done_at" to mark?.doneAt)
}

// ---------------------------------------------------------------------------------------------
// Dues and calendar
// ---------------------------------------------------------------------------------------------

fun Family.dues(viewer: User, limit: LocalDate): List<Map<String, Any?>> {
    val perms = permissionsOf(viewer)
    val out = mutableListOf<Map<String, Any?>>()
    if ("bills.view" in perms) for (b in bills.filter { it.isActive }) for (d in b.listedDates()) {
        val st = b.periodStatus(d)
        if (isOpen(st) && !d.isAfter(limit)) out += mapOf("source" to "bill", "id" to b.id, "title" to b.name,
            "subtitle" to (category(b.categoryId)?.name ?: scheduleLabel(b.everyMonths)), "direction" to b.kind, "due_on" to d,
            "amount" to b.amount, "overdue" to (st == "overdue"), "installment" to null)
    }
    if ("debts.view" in perms) for (debt in debts.filter { it.status == "active" }) {
        val label = if (debt.isPayable()) "Hutang" else "Piutang"
        if (debt.scheduled) debt.installmentViews().filter { isOpen(it.status) && !it.dueOn.isAfter(limit) }.forEach { v ->
            out += mapOf("source" to "debt", "id" to debt.id, "title" to debt.counterparty, "subtitle" to label,
                "direction" to debt.direction(), "due_on" to v.dueOn, "amount" to v.amount - v.paid, "overdue" to (v.status == "overdue"),
                "installment" to "${v.no}/${debt.installments}")
        } else debt.dueOn?.takeIf { !it.isAfter(limit) }?.let { due ->
            out += mapOf("source" to "debt", "id" to debt.id, "title" to debt.counterparty, "subtitle" to "$label · pelunasan",
                "direction" to debt.direction(), "due_on" to due, "amount" to debt.remaining(), "overdue" to due.isBefore(today()), "installment" to null)
        }
    }
    return out.sortedWith(compareBy({ it["due_on"] as LocalDate }, { it["title"] as String }))
}

fun Family.calendarItems(viewer: User, from: LocalDate, to: LocalDate): List<Map<String, Any?>> {
    val perms = permissionsOf(viewer)
    val items = mutableListOf<Map<String, Any?>>()
    for (a in agendas.filter { visible(it, viewer) }) for (d in a.occurrences(from, to)) {
        val mark = agendaDone[a.id]?.get(d)
        items += mapOf("kind" to "agenda", "id" to a.id, "date" to d, "time" to a.startTime, "title" to a.title, "subtitle" to a.note,
            "shared" to a.shared, "repeat" to a.repeat, "reminders" to a.reminders, "mine" to (a.createdBy == viewer.id),
            "status" to if (mark != null) "done" else "open", "done_by" to mark?.let { user(it.doneBy)?.name }, "done_at" to mark?.doneAt)
    }
    if ("bills.view" in perms) for (b in bills) for (d in b.dueDates(to).filter { !it.isBefore(from) }) {
        if (!b.isActive && d !in b.records) continue
        val paidTx = tx(b.records[d]?.txId)
        items += mapOf("kind" to "bill", "id" to b.id, "date" to d, "title" to b.name, "subtitle" to category(b.categoryId)?.name,
            "direction" to b.kind, "amount" to (paidTx?.amount ?: b.amount), "status" to b.periodStatus(d), "mine" to false)
    }
    if ("debts.view" in perms) for (debt in debts.filter { it.status != "cancelled" }) {
        val label = if (debt.isPayable()) "Hutang" else "Piutang"
        if (debt.scheduled) debt.installmentViews().filter { !it.dueOn.isBefore(from) && !it.dueOn.isAfter(to) }.forEach { v ->
            items += mapOf("kind" to "debt", "id" to debt.id, "date" to v.dueOn, "title" to debt.counterparty,
                "subtitle" to label, "direction" to debt.direction(), "amount" to v.amount,
                "status" to v.status, "installment" to "${v.no}/${debt.installments}")
        } else debt.dueOn?.takeIf { !it.isBefore(from) && !it.isAfter(to) }?.let { due ->
            items += mapOf("kind" to "debt", "id" to debt.id, "date" to due, "title" to debt.counterparty, "subtitle" to "$label · pelunasan",
                "direction" to debt.direction(), "amount" to debt.total, "status" to debt.singleStatus())
        }
    }
    return items.sortedWith(compareBy({ it["date"] as LocalDate }, { (it["time"] as String?) ?: "" }, { it["kind"] as String }))
}

// ---------------------------------------------------------------------------------------------
// Reminder scheduler: runs every minute, "pushes" each due reminder once by logging it
// ---------------------------------------------------------------------------------------------

fun runReminders(s: StandInState, now: LocalDateTime = LocalDateTime.now(JAKARTA)) {
    s.schedulerLastRun = nowStamp()
    fun send(u: User, key: String, text: String, f: Family) {
        if (!s.sentReminders.add(key)) return
        val n = f.devices.count { it.userId == u.id }
        s.pushes += u.id to text
        s.log("push to ${u.username} ($n device(s)): $text")
    }
    for (f in s.families.filter { !it.suspended }) for (u in f.users.filter { it.isActive && u0(f, it) }) {
        val p = f.reminderPrefs.getOrPut(u.id) { ReminderPrefs() }
        val perms = f.permissionsOf(u)
        val day = now.toLocalDate()
        if (p.billsEnabled && "bills.view" in perms && now.toLocalTime() >= LocalTime.parse(p.billsTime)) {
            val target = day.plusDays(p.billsDaysBefore.toLong())
            for (b in f.bills.filter { it.isActive }) if (b.isDueDate(target) && isOpen(b.periodStatus(target))) {
                send(u, "b|${u.id}|${b.id}|$target", "Tagihan ${b.name} jatuh tempo ${shortDate(target)}: ${rupiah(b.amount)}", f)
            }
        }
        if (p.debtsEnabled && "debts.view" in perms && now.toLocalTime() >= LocalTime.parse(p.debtsTime)) {
            val target = day.plusDays(p.debtsDaysBefore.toLong())
            for (d in f.debts.filter { it.status == "active" }) {
                val due = if (d.scheduled) d.installmentViews().firstOrNull { it.dueOn == target && isOpen(it.status) }?.dueOn else d.dueOn?.takeIf { it == target }
                if (due != null) send(u, "d|${u.id}|${d.id}|$due", "${if (d.isPayable()) "Hutang ke" else "Piutang dari"} ${d.counterparty} jatuh tempo ${shortDate(due)}", f)
            }
        }
        if (p.agendaEnabled) for (a in f.agendas.filter { f.visible(it, u) && it.reminders.isNotEmpty() }) {
            for (d in a.occurrences(day, day.plusDays(8))) {
                if (f.agendaDone[a.id]?.containsKey(d) == true) continue
                val start = d.atTime(a.startTime?.let(LocalTime::parse) ?: LocalTime.of(8, 0))
                for (m in a.reminders) {
                    val fire = start.minusMinutes(m.toLong())
                    if (!now.isBefore(fire) && now.isBefore(fire.plusDays(1))) send(u, "a|${u.id}|${a.id}|$d|$m", "Agenda ${a.title}: ${shortDate(d)}${a.startTime?.let { " $it" } ?: ""}", f)
                }
            }
        }
    }
}

/** Only users with a registered device get reminders. */
private fun u0(f: Family, u: User) = f.devices.any { it.userId == u.id }

// ---------------------------------------------------------------------------------------------
// Routes
// ---------------------------------------------------------------------------------------------

fun Router.scheduleRoutes() {
    // ---- Bills ---------------------------------------------------------------------------------------
    get("bills", "bills.view") { family.bills.sortedBy { it.name.lowercase() }.map(family::billJson) }
    get("bills/{id}", "bills.view") { family.billJson(family.bills.firstOrNull { it.id == id() } ?: notFound("Tagihan")) }

    fun Call.billInput(e: Errors, existing: Bill?) {
        val name = body.text("name")
        e.check(name != null, "name", "Nama tagihan wajib diisi.")
        e.check((name?.length ?: 0) <= 80, "name", "Nama tagihan paling panjang 80 karakter.")
        val kind = body.text("kind")
        e.check(kind in listOf("out", "in"), "kind", "Pilih jenis tagihan.")
        val c = family.category(body.int("category_id"))
        when {
            c == null -> e.add("category_id", "Pilih kategori.")
            c.kind != kind -> e.add("category_id", "Kategori ini untuk ${if (c.kind == "in") "uang masuk" else "uang keluar"}.")
            !c.isActive && c.id != existing?.categoryId -> e.add("category_id", "Kategori ${c.name} sedang nonaktif.")
        }
        body.int("account_id")?.let { aid ->
            val a = family.account(aid)
            e.check(a != null && a.isActive, "account_id", "Akun tidak ditemukan atau nonaktif.")
        }
        e.check((body.long("amount") ?: 0) > 0, "amount", "Jumlah harus lebih dari 0.")
        e.check(body.int("every_months") in BILL_INTERVALS, "every_months", "Pilih tiap 1, 2, 3, 4, 6, atau 12 bulan.")
        val starts = body.date("starts_on")
        e.checkDate("starts_on", starts, body.text("starts_on"), "Tanggal mulai", notAfterToday = false)
        if (starts != null && starts.isAfter(today().plusYears(1))) e.add("starts_on", "Tanggal mulai paling lambat setahun dari hari ini.")
        body.text("ends_on")?.let { raw ->
            val ends = parseDate(raw)
            when {
                ends == null -> e.add("ends_on", "Tanggal selesai belum benar (TTTT-BB-HH).")
                starts != null && ends.isBefore(starts) -> e.add("ends_on", "Tanggal selesai tidak boleh sebelum tanggal mulai.")
            }
        }
        e.check((body.text("note")?.length ?: 0) <= 200, "note", "Catatan paling panjang 200 karakter.")
        if (existing != null && existing.records.isNotEmpty()) {
            val locked = "Tidak bisa diubah karena tagihan ini sudah punya riwayat pembayaran."
            e.check(kind == existing.kind, "kind", locked)
            e.check(body.int("every_months") == existing.everyMonths, "every_months", locked)
            e.check(starts == existing.startsOn, "starts_on", locked)
        }
    }

    post("bills", "bills.manage", created = true) {
        val e = Errors()
        billInput(e, null)
        e.done()
        val b = Bill(state.nextId("bill"), body.text("name")!!, body.text("kind")!!, body.int("category_id")!!, body.int("account_id"),
            body.long("amount")!!, body.int("every_months")!!, body.date("starts_on")!!, body.date("ends_on"), body.text("note"))
        family.bills += b
        family.billJson(b)
    }

    put("bills/{id}", "bills.manage") {
        val b = family.bills.firstOrNull { it.id == id() } ?: notFound("Tagihan")
        val e = Errors()
        billInput(e, b)
        e.done()
        b.name = body.text("name")!!; b.kind = body.text("kind")!!; b.categoryId = body.int("category_id")!!
        b.accountId = body.int("account_id"); b.amount = body.long("amount")!!; b.everyMonths = body.int("every_months")!!
        b.startsOn = body.date("starts_on")!!; b.endsOn = body.date("ends_on"); b.note = body.text("note")
        val active = body.bool("is_active") ?: b.isActive
        if (active && !b.isActive) b.closedBefore = today()
        b.isActive = active
        family.billJson(b)
    }

    post("bills/{id}/pay", "bills.pay") {
        val b = family.bills.firstOrNull { it.id == id() } ?: notFound("Tagihan")
        if (!b.isActive) refuse("Tagihan ${b.name} sedang nonaktif.")
        val e = Errors()
        val due = body.date("due_on")
        when {
            due == null -> e.add("due_on", "Pilih periode yang dibayar.")
            !b.isDueDate(due) -> e.add("due_on", "Tanggal ini bukan jatuh tempo ${b.name}.")
            !isOpen(b.periodStatus(due)) -> e.add("due_on", "Periode ${shortDate(due)} sudah ${if (b.periodStatus(due) == "paid") "dibayar" else "ditutup"}.")
        }
        e.check((body.long("amount") ?: 0) > 0, "amount", "Jumlah harus lebih dari 0.")
        family.checkUsableAccount(e, body.int("account_id"), user)
        val date = body.date("date")
        e.checkDate("date", date, body.text("date"), "Tanggal bayar")
        e.check((body.text("note")?.length ?: 0) <= 200, "note", "Catatan paling panjang 200 karakter.")
        e.done()
        val t = family.record(state, date!!, b.kind, body.long("amount")!!, body.int("account_id")!!, user, categoryId = b.categoryId,
            note = body.text("note") ?: "${b.name} (${shortDate(due!!)})", sourceType = "bill", sourceId = b.id)
        b.records[due!!] = PeriodRecord("paid", t.id)
        obj("bill" to family.billJson(b), "transaction" to family.txJson(t, user))
    }

    post("bills/{id}/skip", "bills.manage", "bills.pay") {
        val b = family.bills.firstOrNull { it.id == id() } ?: notFound("Tagihan")
        val due = body.date("due_on")
        if (due == null || !b.isDueDate(due) || !isOpen(b.periodStatus(due))) invalid("due_on", "Periode ini tidak bisa dilewati.")
        b.records[due] = PeriodRecord("skipped")
        family.billJson(b)
    }

    post("bills/{id}/unskip", "bills.manage", "bills.pay") {
        val b = family.bills.firstOrNull { it.id == id() } ?: notFound("Tagihan")
        val due = body.date("due_on")
        if (due == null || b.records[due]?.status != "skipped") invalid("due_on", "Periode ini tidak sedang dilewati.")
        b.records.remove(due)
        family.billJson(b)
    }

    delete("bills/{id}", "bills.manage") {
        val b = family.bills.firstOrNull { it.id == id() } ?: notFound("Tagihan")
        family.bills.remove(b)
        obj("id" to b.id, "deleted" to true)
    }

    // ---- Debts ---------------------------------------------------------------------------------------
    get("debts", "debts.view") { family.debts.sortedByDescending { it.id }.map { family.debtJson(it, user) } }
    get("debts/{id}", "debts.view") { family.debtJson(family.debts.firstOrNull { it.id == id() } ?: notFound("Catatan"), user) }

    /** Schedule fields shared by create and update; returns (installments, amount, first due, every) or null for single. */
    fun Call.scheduleInput(e: Errors, startedOn: LocalDate?): Triple<Int, Long, Pair<LocalDate, Int>>? {
        val n = body.int("installments") ?: return null
        e.check(n in 1..360, "installments", "Jumlah cicilan 1 sampai 360 kali.")
        val amt = body.long("installment_amount")
        e.check(amt != null && amt > 0, "installment_amount", "Besar cicilan harus lebih dari 0.")
        val first = body.date("first_due_on")
        e.checkDate("first_due_on", first, body.text("first_due_on"), "Jatuh tempo pertama", notAfterToday = false)
        if (first != null && startedOn != null && first.isBefore(startedOn)) e.add("first_due_on", "Jatuh tempo pertama tidak boleh sebelum tanggal mulai.")
        val every = body.int("every_months") ?: 1
        e.check(every in 1..12, "every_months", "Pilih tiap 1 sampai 12 bulan.")
        return Triple(n, amt ?: 0, (first ?: today()) to every)
    }

    fun Call.debtCategory(e: Errors, kind: String?, mode: String?, interest: Long) {
        val cid = body.int("category_id")
        val c = family.category(cid)
        val needed = mode != "loan" || interest > 0
        when {
            cid == null -> if (needed) e.add("category_id", if (mode == "loan") "Pilih kategori untuk bunganya." else "Pilih kategori.")
            c == null -> e.add("category_id", "Kategori tidak ditemukan.")
            c.kind != (if (kind == "payable") "out" else "in") -> e.add("category_id", "Kategori ini untuk ${if (c.kind == "in") "uang masuk" else "uang keluar"}.")
        }
    }

    post("debts", "debts.manage", created = true) {
        val e = Errors()
        val kind = body.text("kind")
        e.check(kind in listOf("payable", "receivable"), "kind", "Pilih hutang atau piutang.")
        val mode = body.text("mode")
        e.check(mode != null, "mode", "Pilih bentuknya.")
        val who = body.text("counterparty")
        e.check(who != null, "counterparty", "Nama pihak wajib diisi.")
        e.check((who?.length ?: 0) <= 80, "counterparty", "Nama paling panjang 80 karakter.")
        e.check((body.text("note")?.length ?: 0) <= 500, "note", "Catatan paling panjang 500 karakter.")
        val started = body.date("started_on")
        e.checkDate("started_on", started, body.text("started_on"), "Tanggal mulai")
        val schedule = scheduleInput(e, started)
        val total = schedule?.let { it.first.toLong() * it.second } ?: (body.long("total") ?: 0)
        if (schedule == null) {
            e.check(total > 0, "total", "Jumlah harus lebih dari 0.")
            body.text("due_on")?.let { raw ->
                val due = parseDate(raw)
                when {
                    due == null -> e.add("due_on", "Tanggal jatuh tempo belum benar (TTTT-BB-HH).")
                    started != null && due.isBefore(started) -> e.add("due_on", "Jatuh tempo tidak boleh sebelum tanggal mulai.")
                }
            }
        }
        val principal = if (mode == "loan") body.long("principal") else null
        if (principal != null) e.check(principal in 1..total, "principal", "Pokok harus lebih dari 0 dan tidak melebihi total ${rupiah(total)}.")
        debtCategory(e, kind, mode, principal?.let { total - it } ?: 0)
        val recordCash = mode == "loan" && body.bool("record_cash") == true
        if (recordCash) family.checkUsableAccount(e, body.int("account_id"), user)
        e.done()
        val d = Debt(state.nextId("debt"), kind!!, mode!!, who!!, body.text("note"), total, principal, body.int("category_id"), started!!)
        if (schedule != null) {
            d.installments = schedule.first; d.installmentAmount = schedule.second
            d.firstDueOn = schedule.third.first; d.everyMonths = schedule.third.second
        } else d.dueOn = body.date("due_on")
        if (recordCash) {
            val t = family.record(state, started, if (d.isPayable()) "in" else "out", principal ?: total, body.int("account_id")!!, user,
                note = if (d.isPayable()) "Pinjaman dari $who" else "Pinjaman ke $who", financing = true, sourceType = "debt", sourceId = d.id)
            d.disbursementTxId = t.id
        }
        family.debts += d
        family.debtJson(d, user)
    }

    put("debts/{id}", "debts.manage") {
        val d = family.debts.firstOrNull { it.id == id() } ?: notFound("Catatan")
        if (d.status == "cancelled") refuse("Catatan yang dibatalkan tidak bisa diubah.")
        val e = Errors()
        val who = body.text("counterparty")
        e.check(who != null, "counterparty", "Nama pihak wajib diisi.")
        e.check((who?.length ?: 0) <= 80, "counterparty", "Nama paling panjang 80 karakter.")
        e.check((body.text("note")?.length ?: 0) <= 500, "note", "Catatan paling panjang 500 karakter.")
        val schedule = scheduleInput(e, d.startedOn)
        if (schedule != null && !e.has("installment_amount") && schedule.first.toLong() * schedule.second != d.total) {
            e.add("installment_amount", "Jumlah cicilan × besarnya harus tetap ${rupiah(d.total)}.")
        }
        val due = body.date("due_on")
        if (schedule == null && due != null && due.isBefore(d.startedOn)) e.add("due_on", "Jatuh tempo tidak boleh sebelum tanggal mulai.")
        debtCategory(e, d.kind, d.mode, d.principal?.let { d.total - it } ?: 0)
        e.done()
        d.counterparty = who!!; d.note = body.text("note"); d.categoryId = body.int("category_id")
        if (schedule != null) {
            d.installments = schedule.first; d.installmentAmount = schedule.second
            d.firstDueOn = schedule.third.first; d.everyMonths = schedule.third.second; d.dueOn = null
        } else {
            d.installments = null; d.installmentAmount = null; d.firstDueOn = null; d.everyMonths = null; d.dueOn = due
        }
        family.debtJson(d, user)
    }

    post("debts/{id}/payments", "debts.pay") {
        val d = family.debts.firstOrNull { it.id == id() } ?: notFound("Catatan")
        if (d.status != "active") refuse(if (d.status == "settled") "Catatan ini sudah lunas." else "Catatan ini tidak berjalan lagi.")
        val e = Errors()
        val amount = body.long("amount")
        when {
            amount == null || amount <= 0 -> e.add("amount", "Jumlah harus lebih dari 0.")
            amount > d.remaining() -> e.add("amount", "Jumlah melebihi sisa ${rupiah(d.remaining())}.")
        }
        val account = family.checkUsableAccount(e, body.int("account_id"), user)
        val date = body.date("date")
        e.checkDate("date", date, body.text("date"), "Tanggal bayar")
        if (date != null && date.isBefore(d.startedOn)) e.add("date", "Tanggal bayar tidak boleh sebelum tanggal mulai.")
        e.check((body.text("note")?.length ?: 0) <= 200, "note", "Catatan paling panjang 200 karakter.")
        e.done()
        val type = if (d.isPayable()) "out" else "in"
        val principal = d.principalShare(amount!!)
        val interest = amount - principal
        val pid = state.nextId("debtpayment")
        val note = body.text("note")
        val txs = mutableListOf<Tx>()
        if (d.mode == "loan") {
            if (principal > 0) txs += family.record(state, date!!, type, principal, account!!.id, user, note = note ?: "Pokok ${d.counterparty}",
                financing = true, sourceType = "debt", sourceId = d.id)
            if (interest > 0) txs += family.record(state, date!!, type, interest, account!!.id, user, categoryId = d.categoryId,
                note = note ?: "Bunga ${d.counterparty}", sourceType = "debt", sourceId = d.id)
        } else {
            txs += family.record(state, date!!, type, amount, account!!.id, user, categoryId = d.categoryId,
                note = note ?: "Cicilan ${d.counterparty}", sourceType = "debt", sourceId = d.id)
        }
        d.payments += DebtPaymentRec(pid, date!!, amount, principal, interest, account!!.id, txs.map { it.id }, note, user.id)
        if (d.remaining() == 0L) d.status = "settled"
        family.debtJson(d, user)
    }

    post("debts/{id}/payments/{payment}/cancel") {
        val d = family.debts.firstOrNull { it.id == id() } ?: notFound("Catatan")
        val p = d.payments.firstOrNull { it.id == id("payment") } ?: notFound("Pembayaran")
        if (p.recordedBy != user.id && !can("debts.manage")) forbidden("Hanya pencatatnya atau pengelola hutang yang bisa membatalkan.")
        if (p.cancelled) refuse("Pembayaran ini sudah dibatalkan.")
        if (d.status !in setOf("active", "settled")) refuse("Catatan ini tidak berjalan lagi.")
        val date = body.date("date") ?: today()
        if (body.text("date") != null && body.date("date") == null) invalid("date", "Tanggal belum benar (TTTT-BB-HH).")
        if (date.isBefore(p.date)) invalid("date", "Tanggal batal tidak boleh sebelum tanggal bayar.")
        if (date.isAfter(today())) invalid("date", "Tanggal batal tidak boleh setelah hari ini.")
        p.txIds.mapNotNull(family::tx).forEach { family.cancelTx(it, user, date) }
        p.cancelled = true
        if (d.status == "settled" && d.remaining() > 0) d.status = "active"
        family.debtJson(d, user)
    }

    post("debts/{id}/cancel", "debts.manage") {
        val d = family.debts.firstOrNull { it.id == id() } ?: notFound("Catatan")
        if (d.status == "cancelled") refuse("Catatan ini sudah dibatalkan.")
        val date = body.date("date") ?: today()
        if (body.text("date") != null && body.date("date") == null) invalid("date", "Tanggal belum benar (TTTT-BB-HH).")
        if (date.isAfter(today())) invalid("date", "Tanggal batal tidak boleh setelah hari ini.")
        family.tx(d.disbursementTxId)?.let { family.cancelTx(it, user, maxOf(date, it.date)) }
        d.payments.filter { !it.cancelled }.forEach { p ->
            p.txIds.mapNotNull(family::tx).forEach { family.cancelTx(it, user, maxOf(date, it.date)) }
            p.cancelled = true
        }
        d.status = "cancelled"
        family.debtJson(d, user)
    }

    post("debts/{id}/write-off", "debts.manage") {
        val d = family.debts.firstOrNull { it.id == id() } ?: notFound("Catatan")
        if (d.status != "active") refuse("Hanya catatan yang masih berjalan yang bisa diputihkan.")
        d.writtenOff = d.remaining()
        d.status = "written_off"
        family.debtJson(d, user)
    }

    post("debts/{id}/restore", "debts.manage") {
        val d = family.debts.firstOrNull { it.id == id() } ?: notFound("Catatan")
        if (d.status != "written_off") refuse("Catatan ini tidak sedang diputihkan.")
        d.writtenOff = 0
        d.status = if (d.remaining() == 0L) "settled" else "active"
        family.debtJson(d, user)
    }

    // ---- Dues & calendar -----------------------------------------------------------------------------
    get("dues") {
        val days = q("days")?.toIntOrNull() ?: 14
        if (days !in 0..366) invalid("days", "Pilih 0 sampai 366 hari.")
        family.dues(user, today().plusDays(days.toLong()))
    }

    get("calendar", "calendar.view") {
        val e = Errors()
        val from = parseDate(q("from")); val to = parseDate(q("to"))
        e.check(from != null, "from", "Tanggal awal wajib diisi (TTTT-BB-HH).")
        e.check(to != null, "to", "Tanggal akhir wajib diisi (TTTT-BB-HH).")
        if (from != null && to != null) {
            e.check(!to.isBefore(from), "to", "Tanggal akhir tidak boleh sebelum tanggal awal.")
            e.check(daysBetween(from, to) <= 400, "to", "Rentang paling panjang 400 hari.")
        }
        e.done()
        obj("from" to from, "to" to to, "items" to family.calendarItems(user, from!!, to!!))
    }

    // ---- Agenda --------------------------------------------------------------------------------------
    fun Call.visibleAgenda(): Agenda =
        family.agendas.firstOrNull { it.id == id() && family.visible(it, user) } ?: notFound("Agenda")

    fun Call.agendaInput(existing: Agenda?): Agenda {
        val e = Errors()
        val title = body.text("title")
        e.check(title != null, "title", "Judul wajib diisi.")
        e.check((title?.length ?: 0) <= 120, "title", "Judul paling panjang 120 karakter.")
        val starts = body.date("starts_on")
        e.checkDate("starts_on", starts, body.text("starts_on"), "Tanggal", notAfterToday = false)
        if (starts != null && starts.isAfter(today().plusYears(10))) e.add("starts_on", "Tanggal paling jauh 10 tahun dari hari ini.")
        val time = body.text("start_time")
        if (time != null) e.check(TIME_RE.matches(time), "start_time", "Jam belum benar (JJ:MM).")
        val repeat = body.text("repeat") ?: "none"
        e.check(repeat in REPEATS, "repeat", "Pilih pengulangan.")
        val until = if (repeat == "none") null else body.date("repeat_until")
        if (repeat != "none" && body.text("repeat_until") != null) when {
            until == null -> e.add("repeat_until", "Tanggal belum benar (TTTT-BB-HH).")
            starts != null && until.isBefore(starts) -> e.add("repeat_until", "Tidak boleh sebelum tanggal mulai.")
        }
        val shared = body.bool("shared") ?: false
        if (shared && !can("calendar.manage") && existing?.shared != true) e.add("shared", "Hanya pengelola kalender yang bisa membuat agenda bersama.")
        val reminders = body.longList("reminders").orEmpty()
        when {
            reminders.size > 5 -> e.add("reminders", "Paling banyak 5 pengingat.")
            reminders.any { it !in 0..43_200 } -> e.add("reminders", "Waktu pengingat belum benar.")
        }
        e.check((body.text("note")?.length ?: 0) <= 500, "note", "Catatan paling panjang 500 karakter.")
        e.done()
        return Agenda(existing?.id ?: state.nextId("agenda"), title!!, body.text("note"), starts!!, time, repeat, until, shared,
            reminders.map { it.toInt() }.distinct().sorted(), existing?.createdBy ?: user.id)
    }

    get("agenda/{id}") { family.agendaJson(visibleAgenda(), user) }

    post("agenda", created = true) {
        val a = agendaInput(null)
        family.agendas += a
        family.agendaJson(a, user)
    }

    put("agenda/{id}") {
        val a = visibleAgenda()
        if (!family.canEdit(a, user)) forbidden("Agenda ini hanya bisa diubah pembuatnya atau pengelola kalender.")
        val n = agendaInput(a)
        a.title = n.title; a.note = n.note; a.startsOn = n.startsOn; a.startTime = n.startTime; a.repeat = n.repeat
        a.repeatUntil = n.repeatUntil; a.shared = n.shared; a.reminders = n.reminders
        family.agendaJson(a, user)
    }

    put("agenda/{id}/done") {
        val a = visibleAgenda()
        if (if (a.shared) !can("calendar.manage") && a.createdBy != user.id else a.createdBy != user.id) {
            forbidden("Anda tidak bisa menandai agenda ini.")
        }
        val d = body.date("occurs_on")
        if (d == null || d !in a.occurrences(d, d)) invalid("occurs_on", "Agenda ini tidak ada pada tanggal itu.")
        val marks = family.agendaDone.getOrPut(a.id) { mutableMapOf() }
        if (body.bool("done") == true) marks.putIfAbsent(d, DoneMark(user.id, nowStamp())) else marks.remove(d)
        family.occurrenceJson(a, d)
    }

    delete("agenda/{id}") {
        val a = visibleAgenda()
        if (!family.canEdit(a, user)) forbidden("Agenda ini hanya bisa dihapus pembuatnya atau pengelola kalender.")
        family.agendas.remove(a)
        family.agendaDone.remove(a.id)
        obj("id" to a.id, "deleted" to true)
    }
}
