/*
 * Stand-in for the Keuangan app's backend, written for tests and local runs: not the real service.
 * The ledger: accounts (balances computed from transactions), transactions in/out/transfer and their
 * cancel, categories and groups (pos) with the template sets, projects with their wallet, the report
 * summary and cash flow, and monthly budgets. Every figure is computed from the stored data.
 */
package id.nordeto.keuangan.standin

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

val ACCOUNT_TYPES = listOf("bank", "tunai", "ewallet", "tabungan")

// ---------------------------------------------------------------------------------------------
// Ledger computations
// ---------------------------------------------------------------------------------------------

/** Effect of a transaction on an account's balance (0 when cancelled or unrelated). */
fun effect(t: Tx, accountId: Int): Long {
    if (t.cancelled) return 0
    var e = 0L
    if (t.accountId == accountId) e += if (t.type == "in") t.amount else -t.amount
    if (t.type == "transfer" && t.toAccountId == accountId) e += t.amount
    return e
}

fun Family.balance(a: Account): Long = transactions.sumOf { effect(it, a.id) }
fun Family.touching(a: Account) = transactions.filter { it.accountId == a.id || it.toAccountId == a.id }

fun Family.walletFinished(a: Account) = a.projectId?.let { pid -> projects.firstOrNull { it.id == pid }?.status != "aktif" } ?: false

fun Family.usable(a: Account, u: User): Boolean =
    a.isActive && !walletFinished(a) && (a.ownerId == null || a.ownerId == u.id || "transactions.manage" in permissionsOf(u))

/** Counted in reports: not cancelled, not system, not financing, not a transfer. */
fun counted(t: Tx) = !t.cancelled && !t.system && !t.financing && t.type != "transfer"

fun Family.holderOf(a: Account?): Pair<Int, String> = a?.ownerId?.let { id -> user(id)?.let { it.id to it.name } } ?: (0 to "Bersama")

fun Family.accountJson(a: Account, viewer: User) = obj(
    "id" to a.id, "name" to a.name, "type" to a.type, "owner_id" to a.ownerId, "owner" to user(a.ownerId)?.name,
    "balance" to balance(a), "is_active" to a.isActive, "note" to a.note,
    "transactions_count" to transactions.count { (it.accountId == a.id || it.toAccountId == a.id) && !it.system },
    "usable" to usable(a, viewer), "opening_balance" to a.openingBalance, "opening_date" to a.openingDate,
    "project_id" to a.projectId,
)

fun Family.cancellable(t: Tx, viewer: User) = !t.cancelled && !t.system && t.sourceType != "debt" && t.sourceType != "project" &&
    (t.recordedBy == viewer.id || "transactions.manage" in permissionsOf(viewer)) && !readOnly

fun Family.txJson(t: Tx, viewer: User): Any {
    val a = account(t.accountId)
    val to = account(t.toAccountId)
    val c = category(t.categoryId)
    return obj(
        "id" to t.id, "no" to t.no, "date" to t.date, "type" to t.type, "amount" to t.amount,
        "account_id" to t.accountId, "account" to (a?.name ?: "-"),
        "holder_id" to a?.ownerId, "holder" to user(a?.ownerId)?.name,
        "to_account_id" to t.toAccountId, "to_account" to to?.name,
        "to_holder_id" to to?.ownerId, "to_holder" to user(to?.ownerId)?.name,
        "category_id" to t.categoryId, "category" to c?.name, "group_id" to c?.groupId, "note" to t.note,
        "system" to t.system, "financing" to t.financing,
        "source" to t.sourceType?.let { obj("type" to it, "id" to t.sourceId) },
        "recorded_by" to (user(t.recordedBy)?.name ?: ""), "created_at" to t.createdAt,
        "cancelled" to t.cancelled, "cancelled_at" to t.cancelledAt, "cancelled_by" to user(t.cancelledBy)?.name,
        "cancelled_on" to t.cancelDate, "cancellable" to cancellable(t, viewer),
    )
}

/** Records a transaction with the family's next number. */
fun Family.record(s: StandInState, date: LocalDate, type: String, amount: Long, accountId: Int, by: User,
                  toAccountId: Int? = null, categoryId: Int? = null, note: String? = null, system: Boolean = false,
                  financing: Boolean = false, sourceType: String? = null, sourceId: Int? = null): Tx {
    txSeq++
    val t = Tx(s.nextId("tx"), "TRX-" + txSeq.toString().padStart(5, '0'), date, type, amount, accountId, toAccountId,
        categoryId, note, by.id, system, financing, sourceType, sourceId)
    transactions += t
    return t
}

fun Family.cancelTx(t: Tx, by: User, date: LocalDate) {
    if (t.cancelled) return
    t.cancelled = true; t.cancelledAt = nowStamp(); t.cancelledBy = by.id; t.cancelDate = date
}

/** Validates an account used for paying/receiving: exists, active and usable by [u]. */
fun Family.checkUsableAccount(e: Errors, id: Int?, u: User, field: String = "account_id"): Account? {
    val a = account(id)
    when {
        id == null -> e.add(field, "Pilih akun.")
        a == null -> e.add(field, "Akun tidak ditemukan.")
        !a.isActive || walletFinished(a) -> e.add(field, "Akun ${a.name} sedang nonaktif.")
        !usable(a, u) -> e.add(field, "Akun ${a.name} dipegang anggota lain.")
    }
    return a
}

fun Errors.checkDate(field: String, d: LocalDate?, raw: String?, label: String, notAfterToday: Boolean = true) {
    when {
        raw == null -> add(field, "$label wajib diisi.")
        d == null -> add(field, "$label belum benar (TTTT-BB-HH).")
        notAfterToday && d.isAfter(today()) -> add(field, "$label tidak boleh setelah hari ini.")
    }
}

fun Family.categoryJson(c: Category) = obj("id" to c.id, "name" to c.name, "kind" to c.kind, "group_id" to c.groupId,
    "is_active" to c.isActive, "transactions_count" to transactions.count { it.categoryId == c.id && !it.cancelled })

fun Family.groupJson(g: Group) = obj("id" to g.id, "name" to g.name, "color" to g.color, "is_active" to g.isActive,
    "description" to g.description, "categories_count" to categories.count { it.groupId == g.id })

fun Family.freeColor(): Int? = (1..5).firstOrNull { c -> groups.none { it.color == c } }

/** Adds the groups and categories of [set] that are missing (by name); returns (groups, categories) added. */
fun applyTemplate(s: StandInState, f: Family, set: TemplateSet): Pair<Int, Int> {
    var g = 0; var c = 0
    fun addCategory(name: String, kind: String, groupId: Int?) {
        if (f.categories.none { it.kind == kind && it.name.equals(name, ignoreCase = true) }) {
            f.categories += Category(s.nextId("category"), name, kind, groupId); c++
        }
    }
    for ((groupName, names) in set.groups) {
        val group = f.groups.firstOrNull { it.name.equals(groupName, ignoreCase = true) }
            ?: Group(s.nextId("group"), groupName, null, true, f.freeColor()).also { f.groups += it; g++ }
        names.forEach { addCategory(it, "out", group.id) }
    }
    set.income.forEach { addCategory(it, "in", null) }
    return g to c
}

fun Family.projectJson(p: Project, viewer: User, withTransactions: Boolean): Any {
    val wallet = account(p.accountId)!!
    val live = transactions.filter { !it.cancelled && (it.accountId == wallet.id || it.toAccountId == wallet.id) }
    val funded = live.filter { it.type == "transfer" && it.toAccountId == wallet.id }.sumOf { it.amount }
    val withdrawn = live.filter { it.type == "transfer" && it.accountId == wallet.id }.sumOf { it.amount }
    val income = live.filter { it.type == "in" && !it.system && it.accountId == wallet.id }.sumOf { it.amount }
    val expense = live.filter { it.type == "out" && !it.system && it.accountId == wallet.id }.sumOf { it.amount }
    return obj(
        "id" to p.id, "name" to p.name, "client" to p.client, "note" to p.note, "status" to p.status,
        "started_on" to p.startedOn, "finished_on" to p.finishedOn, "account_id" to wallet.id, "account" to wallet.name,
        "balance" to balance(wallet), "funded" to funded, "withdrawn" to withdrawn, "income" to income,
        "expense" to expense, "profit" to income - expense, "transactions_count" to touching(wallet).count { !it.system },
        "transactions" to if (withTransactions) touching(wallet).sortedWith(compareByDescending<Tx> { it.date }.thenByDescending { it.id })
            .map { txJson(it, viewer) } else emptyList<Any>(),
    )
}

// ---- Reports ------------------------------------------------------------------------------------

fun Family.inRange(from: LocalDate, to: LocalDate) = transactions.filter { !it.date.isBefore(from) && !it.date.isAfter(to) }

/** The comparison range the client expects: whole months → the same months earlier; otherwise the days just before. */
fun comparison(from: LocalDate, to: LocalDate): Pair<LocalDate, LocalDate> {
    if (from.dayOfMonth == 1) {
        val months = ChronoUnit.MONTHS.between(YearMonth.from(from), YearMonth.from(to)) + 1
        val endMonth = YearMonth.from(to).minusMonths(months)
        val pt = if (to.dayOfMonth == to.lengthOfMonth()) endMonth.atEndOfMonth() else endMonth.atDay(minOf(to.dayOfMonth, endMonth.lengthOfMonth()))
        return from.minusMonths(months) to pt
    }
    val len = ChronoUnit.DAYS.between(from, to) + 1
    return from.minusDays(len) to from.minusDays(1)
}

fun Family.summaryJson(from: LocalDate, to: LocalDate, viewer: User): Any {
    val txs = inRange(from, to)
    val counted = txs.filter(::counted)
    val ins = counted.filter { it.type == "in" }
    val outs = counted.filter { it.type == "out" }
    val income = ins.sumOf { it.amount }
    val expense = outs.sumOf { it.amount }
    val fin = txs.filter { !it.cancelled && it.financing }
    fun byCategory(list: List<Tx>) = list.groupBy { it.categoryId }.mapNotNull { (cid, l) ->
        val c = category(cid) ?: return@mapNotNull null
        obj("id" to c.id, "name" to c.name, "amount" to l.sumOf { it.amount }, "count" to l.size, "group_id" to c.groupId)
    }.sortedByDescending { (it["amount"] as kotlinx.serialization.json.JsonPrimitive).content.toLong() }
    val grouped = outs.filter { category(it.categoryId)?.groupId != null }.groupBy { category(it.categoryId)!!.groupId!! }
    val ungrouped = outs.filter { category(it.categoryId)?.groupId == null }
    val byHolder = outs.groupBy { holderOf(account(it.accountId)) }.map { (h, l) ->
        obj("id" to h.first, "name" to h.second, "role_label" to user(h.first)?.let { roleOf(it).displayName },
            "amount" to l.sumOf { it.amount }, "count" to l.size)
    }
    val transfers = txs.filter { !it.cancelled && it.type == "transfer" }
    val distributions = users.mapNotNull { u ->
        val received = transfers.filter { account(it.toAccountId)?.ownerId == u.id && account(it.accountId)?.ownerId != u.id }
        val spent = outs.filter { account(it.accountId)?.ownerId == u.id }.sumOf { it.amount }
        if (received.isEmpty() && spent == 0L) null
        else obj("holder_id" to u.id, "holder" to u.name, "role_label" to roleOf(u).displayName,
            "received" to received.sumOf { it.amount }, "transfers" to received.size, "spent" to spent)
    }
    val (pf, pt) = comparison(from, to)
    val prev = inRange(pf, pt).filter(::counted)
    val month = YearMonth.from(from)
    val plan = if (from.dayOfMonth == 1 && YearMonth.from(to) == month) budgets[month.toString()]?.lines?.values?.sum() else null
    return obj(
        "period" to obj("from" to from, "to" to to),
        "balance_total" to accounts.filter { it.isActive }.sumOf { balance(it) },
        "income" to income, "expense" to expense, "saved" to income - expense,
        "financing" to obj("in" to fin.filter { it.type == "in" }.sumOf { it.amount }, "out" to fin.filter { it.type == "out" }.sumOf { it.amount }),
        "income_by_category" to byCategory(ins),
        "expense_by_group" to grouped.map { (gid, l) -> obj("group_id" to gid, "amount" to l.sumOf { it.amount }, "count" to l.size) },
        "expense_ungrouped" to obj("amount" to ungrouped.sumOf { it.amount }, "count" to ungrouped.size),
        "expense_by_category" to byCategory(outs),
        "previous" to obj("from" to pf, "to" to pt, "income" to prev.filter { it.type == "in" }.sumOf { it.amount },
            "expense" to prev.filter { it.type == "out" }.sumOf { it.amount }),
        "budget" to plan?.takeIf { it > 0 }?.let { obj("month" to month.toString(), "planned" to it) },
        "recent" to txs.filter { !it.cancelled && !it.system }.sortedWith(compareByDescending<Tx> { it.date }.thenByDescending { it.id })
            .take(5).map { txJson(it, viewer) },
        "expense_by_holder" to byHolder,
        "distributions" to distributions,
    )
}

fun Family.budgetJson(month: YearMonth): Any {
    val b = budgets[month.toString()] ?: BudgetMonth()
    val txs = inRange(month.atDay(1), month.atEndOfMonth()).filter(::counted)
    val spent = txs.filter { it.type == "out" && it.categoryId != null }.groupBy { it.categoryId!! }.mapValues { e -> e.value.sumOf { it.amount } }
    val ids = (b.lines.keys + spent.keys).distinct()
    val lines = ids.mapNotNull { category(it) }.sortedWith(compareBy({ group(it.groupId)?.name ?: "\uFFFF" }, { it.name.lowercase() })).map { c ->
        obj("category_id" to c.id, "category" to c.name, "group_id" to c.groupId, "planned" to b.lines[c.id], "actual" to (spent[c.id] ?: 0L))
    }
    val income = txs.filter { it.type == "in" }.sumOf { it.amount }
    val expense = txs.filter { it.type == "out" }.sumOf { it.amount }
    return obj("month" to month.toString(), "lines" to lines, "savings_target" to b.savingsTarget, "savings_actual" to income - expense,
        "income" to income, "expense" to expense, "planned_total" to b.lines.values.sum(),
        "actual_total" to b.lines.keys.sumOf { spent[it] ?: 0L })
}

fun Call.monthParam(name: String = "month"): YearMonth =
    runCatching { YearMonth.parse(params[name] ?: query[name]) }.getOrElse { invalid(name, "Bulan belum benar (TTTT-BB).") }

// ---------------------------------------------------------------------------------------------
// Routes
// ---------------------------------------------------------------------------------------------

fun Router.ledgerRoutes() {
    // ---- Accounts ----------------------------------------------------------------------------------
    get("accounts") {
        family.accounts.sortedWith(compareBy({ it.type == "proyek" }, { it.name.lowercase() })).map { family.accountJson(it, user) }
    }

    /** Owner of an account; absent, null or 0 means shared. */
    fun Call.ownerId(): Int? = body.int("owner_id")?.takeIf { it != 0 }

    fun Call.accountFields(e: Errors, existing: Account?) {
        val name = body.text("name")
        when {
            name == null -> e.add("name", "Nama akun wajib diisi.")
            name.length > 60 -> e.add("name", "Nama akun paling panjang 60 karakter.")
            family.accounts.any { it.id != existing?.id && it.name.equals(name, ignoreCase = true) } -> e.add("name", "Nama akun sudah dipakai.")
        }
        e.check(body.text("type") in ACCOUNT_TYPES, "type", "Pilih jenis akun.")
        ownerId()?.let { oid -> e.check(family.user(oid)?.isActive == true, "owner_id", "Pemegang tidak ditemukan.") }
        e.check((body.text("note")?.length ?: 0) <= 200, "note", "Catatan paling panjang 200 karakter.")
    }

    fun Family.accountLimitProblem(): String? {
        val p = plan(subscription.plan) ?: return null
        val limit = p.accounts ?: return null
        return if (accounts.count { it.isActive && it.type != "proyek" } >= limit) "Paket ${p.label} hanya untuk $limit akun. Ganti paket untuk menambah akun." else null
    }

    post("accounts", "accounts.manage", created = true) {
        val e = Errors()
        accountFields(e, null)
        val opening = body.long("opening_balance")
        e.check(opening != null, "opening_balance", "Saldo awal wajib diisi (boleh 0).")
        val date = body.date("opening_date")
        e.checkDate("opening_date", date, body.text("opening_date"), "Tanggal saldo awal")
        e.done()
        family.accountLimitProblem()?.let(::refuse)
        val a = Account(state.nextId("account"), body.text("name")!!, body.text("type")!!, ownerId(), body.text("note"), opening!!, date!!)
        family.accounts += a
        if (opening != 0L) family.record(state, date, if (opening > 0) "in" else "out", kotlin.math.abs(opening), a.id, user,
            note = "Saldo awal", system = true)
        family.accountJson(a, user)
    }

    put("accounts/{id}", "accounts.manage") {
        val a = family.account(id()) ?: notFound("Akun")
        if (a.type == "proyek") refuse("Dompet proyek diatur dari halaman proyeknya.")
        val e = Errors()
        accountFields(e, a)
        val active = body.bool("is_active") ?: a.isActive
        if (a.isActive && !active && family.balance(a) != 0L) e.add("is_active", "Kosongkan saldonya dulu (pindahkan ke akun lain) sebelum menonaktifkan.")
        e.done()
        if (!a.isActive && active) family.accountLimitProblem()?.let(::refuse)
        a.name = body.text("name")!!; a.type = body.text("type")!!; a.ownerId = ownerId(); a.note = body.text("note")
        a.isActive = active
        family.accountJson(a, user)
    }

    delete("accounts/{id}", "accounts.manage") {
        val a = family.account(id()) ?: notFound("Akun")
        if (a.type == "proyek") refuse("Dompet proyek dihapus bersama proyeknya.")
        if (family.touching(a).any { !it.system }) refuse("Akun yang sudah punya transaksi tidak bisa dihapus. Nonaktifkan saja.")
        family.transactions.removeAll { it.accountId == a.id && it.system }
        family.bills.filter { it.accountId == a.id }.forEach { it.accountId = null }
        family.accounts.remove(a)
        obj("id" to a.id, "deleted" to true)
    }

    // ---- Transactions --------------------------------------------------------------------------------
    get("transactions", "transactions.view", "accounts.view", "reports.view") {
        val e = Errors()
        val from = parseDate(q("from")); val to = parseDate(q("to"))
        e.check(from != null, "from", "Tanggal awal wajib diisi (TTTT-BB-HH).")
        e.check(to != null, "to", "Tanggal akhir wajib diisi (TTTT-BB-HH).")
        e.done()
        val type = q("type"); val text = q("q")?.lowercase()
        val accountId = q("account_id")?.toIntOrNull(); val categoryId = q("category_id")?.toIntOrNull()
        val holderId = q("holder_id")?.toIntOrNull()
        val f = family
        val list = f.inRange(from!!, to!!).filter { t ->
            (type == null || t.type == type) &&
                (accountId == null || t.accountId == accountId || t.toAccountId == accountId) &&
                (categoryId == null || t.categoryId == categoryId) &&
                (holderId == null || f.holderOf(f.account(t.accountId)).first == holderId ||
                    (t.toAccountId != null && f.holderOf(f.account(t.toAccountId)).first == holderId)) &&
                (text == null || listOfNotNull(t.note, t.no, f.category(t.categoryId)?.name, f.account(t.accountId)?.name,
                    f.account(t.toAccountId)?.name).any { it.lowercase().contains(text) })
        }.sortedWith(compareByDescending<Tx> { it.date }.thenByDescending { it.id })
        val live = list.filter(::counted)
        Reply(200, obj("data" to list.map { f.txJson(it, user) }, "summary" to obj(
            "in" to live.filter { it.type == "in" }.sumOf { it.amount }, "out" to live.filter { it.type == "out" }.sumOf { it.amount },
            "transfer" to list.filter { !it.cancelled && it.type == "transfer" }.sumOf { it.amount },
            "count" to list.count { !it.cancelled })))
    }

    post("transactions", "transactions.create", created = true) {
        val e = Errors()
        val type = body.text("type")
        e.check(type in listOf("in", "out", "transfer"), "type", "Pilih jenis transaksi.")
        val amount = body.long("amount")
        e.check(amount != null && amount > 0, "amount", "Jumlah harus lebih dari 0.")
        val account = family.checkUsableAccount(e, body.int("account_id"), user)
        var to: Account? = null
        if (type == "transfer") {
            val toId = body.int("to_account_id")
            to = family.account(toId)
            when {
                toId == null -> e.add("to_account_id", "Pilih akun tujuan.")
                to == null -> e.add("to_account_id", "Akun tujuan tidak ditemukan.")
                to.id == account?.id -> e.add("to_account_id", "Akun tujuan harus berbeda dari akun asal.")
                !to.isActive || family.walletFinished(to) -> e.add("to_account_id", "Akun ${to.name} sedang nonaktif.")
            }
        }
        var category: Category? = null
        if (type == "in" || type == "out") {
            val cid = body.int("category_id")
            category = family.category(cid)
            when {
                cid == null -> e.add("category_id", "Pilih kategori.")
                category == null -> e.add("category_id", "Kategori tidak ditemukan.")
                category.kind != type -> e.add("category_id", "Kategori ini untuk ${if (category.kind == "in") "uang masuk" else "uang keluar"}.")
                !category.isActive -> e.add("category_id", "Kategori ${category.name} sedang nonaktif.")
            }
        }
        val date = body.date("date")
        e.checkDate("date", date, body.text("date"), "Tanggal")
        val note = body.text("note")
        e.check((note?.length ?: 0) <= 200, "note", "Catatan paling panjang 200 karakter.")
        if (!e.map.keys.any { it in setOf("amount", "account_id") } && type != "in" && account != null) {
            val left = family.balance(account)
            e.check(left - amount!! >= 0, "balance", "Saldo ${account.name} tidak cukup: tersisa ${rupiah(left)}.")
        }
        e.done()
        val t = family.record(state, date!!, type!!, amount!!, account!!.id, user, toAccountId = to?.id, categoryId = category?.id, note = note)
        family.txJson(t, user)
    }

    post("transactions/{id}/cancel") {
        val t = family.tx(id()) ?: notFound("Transaksi")
        if (t.recordedBy != user.id && !can("transactions.manage")) forbidden("Hanya pencatatnya atau pengelola transaksi yang bisa membatalkan.")
        when {
            t.cancelled -> refuse("Transaksi ini sudah dibatalkan.")
            t.system -> refuse("Saldo awal tidak bisa dibatalkan.")
            t.sourceType == "debt" -> refuse("Transaksi ini bagian dari hutang/piutang. Batalkan dari halaman hutang & piutang.")
            t.sourceType == "project" -> refuse("Transaksi ini penutupan proyek. Buka lagi proyeknya bila perlu.")
        }
        val e = Errors()
        val date = body.date("date")
        e.checkDate("date", date, body.text("date"), "Tanggal batal")
        if (date != null && date.isBefore(t.date)) e.add("date", "Tanggal batal tidak boleh sebelum tanggal transaksi.")
        e.done()
        family.cancelTx(t, user, date!!)
        if (t.sourceType == "bill") family.bills.firstOrNull { it.id == t.sourceId }?.records?.values?.removeIf { it.txId == t.id }
        family.txJson(t, user)
    }

    // ---- Categories & groups -----------------------------------------------------------------------
    get("categories") { family.categories.sortedBy { it.name.lowercase() }.map(family::categoryJson) }

    fun Call.categoryInput(existing: Category?): Category {
        val e = Errors()
        val name = if (existing == null || body.has("name")) body.text("name") else existing.name
        val kind = if (existing == null || body.has("kind")) body.text("kind") else existing.kind
        when {
            name == null -> e.add("name", "Nama kategori wajib diisi.")
            name.length > 60 -> e.add("name", "Nama kategori paling panjang 60 karakter.")
            family.categories.any { it.id != existing?.id && it.kind == kind && it.name.equals(name, ignoreCase = true) } ->
                e.add("name", "Kategori «$name» sudah ada.")
        }
        e.check(kind in listOf("in", "out"), "kind", "Pilih jenis kategori.")
        if (existing != null && kind != existing.kind && family.transactions.any { it.categoryId == existing.id && !it.cancelled }) {
            e.add("kind", "Jenis tidak bisa diubah karena kategori ini sudah dipakai transaksi.")
        }
        val groupId = if (kind == "out") body.int("group_id") else null
        if (groupId != null) e.check(family.group(groupId) != null, "group_id", "Pos tidak ditemukan.")
        e.done()
        return Category(existing?.id ?: state.nextId("category"), name!!, kind!!, groupId, body.bool("is_active") ?: existing?.isActive ?: true)
    }

    post("categories", "categories.manage", created = true) {
        val c = categoryInput(null)
        family.categories += c
        family.categoryJson(c)
    }

    put("categories/{id}", "categories.manage") {
        val c = family.category(id()) ?: notFound("Kategori")
        val n = categoryInput(c)
        c.name = n.name; c.kind = n.kind; c.groupId = n.groupId; c.isActive = n.isActive
        family.categoryJson(c)
    }

    delete("categories/{id}", "categories.manage") {
        val c = family.category(id()) ?: notFound("Kategori")
        if (family.transactions.any { it.categoryId == c.id } || family.bills.any { it.categoryId == c.id } || family.debts.any { it.categoryId == c.id }) {
            refuse("Kategori ${c.name} sudah dipakai. Nonaktifkan saja.")
        }
        family.categories.remove(c)
        family.budgets.values.forEach { it.lines.remove(c.id) }
        obj("id" to c.id, "deleted" to true)
    }

    get("groups") { family.groups.sortedBy { it.id }.map(family::groupJson) }

    fun Call.groupInput(existing: Group?): Triple<String, String?, Boolean> {
        val e = Errors()
        val name = body.text("name")
        when {
            name == null -> e.add("name", "Nama pos wajib diisi.")
            name.length > 40 -> e.add("name", "Nama pos paling panjang 40 karakter.")
            family.groups.any { it.id != existing?.id && it.name.equals(name, ignoreCase = true) } -> e.add("name", "Pos «$name» sudah ada.")
        }
        e.check((body.text("description")?.length ?: 0) <= 120, "description", "Keterangan paling panjang 120 karakter.")
        e.done()
        return Triple(name!!, body.text("description"), body.bool("is_active") ?: existing?.isActive ?: true)
    }

    post("groups", "categories.manage", created = true) {
        val (name, description, active) = groupInput(null)
        val g = Group(state.nextId("group"), name, description, active, family.freeColor())
        family.groups += g
        family.groupJson(g)
    }

    put("groups/{id}", "categories.manage") {
        val g = family.group(id()) ?: notFound("Pos")
        val (name, description, active) = groupInput(g)
        g.name = name; g.description = description; g.isActive = active
        family.groupJson(g)
    }

    delete("groups/{id}", "categories.manage") {
        val g = family.group(id()) ?: notFound("Pos")
        if (family.categories.any { it.groupId == g.id }) refuse("Pos ${g.name} masih punya kategori. Pindahkan kategorinya dulu.")
        family.groups.remove(g)
        obj("id" to g.id, "deleted" to true)
    }

    post("settings/template", "settings.manage", "categories.manage") {
        val set = TEMPLATES.firstOrNull { it.key == body.text("template") } ?: invalid("template", "Pilih isi siap pakai.")
        val (g, c) = applyTemplate(state, family, set)
        obj("groups_added" to g, "categories_added" to c)
    }

    // ---- Projects ------------------------------------------------------------------------------------
    get("projects", "projects.view", "accounts.view") {
        family.projects.sortedWith(compareBy<Project> { it.status != "aktif" }.thenByDescending { it.startedOn })
            .map { family.projectJson(it, user, false) }
    }

    get("projects/{id}", "projects.view", "accounts.view") {
        family.projectJson(family.projects.firstOrNull { it.id == id() } ?: notFound("Proyek"), user, true)
    }

    fun Call.projectFields(e: Errors, existing: Project?) {
        val name = body.text("name")
        when {
            name == null -> e.add("name", "Nama proyek wajib diisi.")
            name.length > 60 -> e.add("name", "Nama proyek paling panjang 60 karakter.")
            family.accounts.any { it.id != existing?.accountId && it.name.equals("Proyek: $name", ignoreCase = true) } ->
                e.add("name", "Proyek «$name» sudah ada.")
        }
        e.check((body.text("client")?.length ?: 0) <= 80, "client", "Nama klien paling panjang 80 karakter.")
        e.check((body.text("note")?.length ?: 0) <= 500, "note", "Catatan paling panjang 500 karakter.")
        body.text("started_on")?.let { e.checkDate("started_on", parseDate(it), it, "Tanggal mulai") }
    }

    post("projects", "projects.manage", created = true) {
        val e = Errors()
        projectFields(e, null)
        val started = body.date("started_on") ?: today()
        val fund = body.long("fund_amount") ?: 0
        e.check(fund >= 0, "fund_amount", "Dana awal tidak boleh minus.")
        var source: Account? = null
        if (fund > 0) {
            source = family.checkUsableAccount(e, body.int("fund_account_id"), user, "fund_account_id")
            if (source != null && source.type == "proyek") e.add("fund_account_id", "Pilih akun biasa, bukan dompet proyek.")
            if (source != null && !e.has("fund_account_id") && family.balance(source) < fund) {
                e.add("fund_amount", "Saldo ${source.name} tidak cukup: tersisa ${rupiah(family.balance(source))}.")
            }
        }
        e.done()
        val wallet = Account(state.nextId("account"), "Proyek: ${body.text("name")}", "proyek", null, null, 0, started)
        val p = Project(state.nextId("project"), body.text("name")!!, body.text("client"), body.text("note"), started, wallet.id)
        wallet.projectId = p.id
        family.accounts += wallet
        family.projects += p
        if (fund > 0) family.record(state, started, "transfer", fund, source!!.id, user, toAccountId = wallet.id, note = "Dana awal ${p.name}")
        family.projectJson(p, user, true)
    }

    put("projects/{id}", "projects.manage") {
        val p = family.projects.firstOrNull { it.id == id() } ?: notFound("Proyek")
        val e = Errors()
        projectFields(e, p)
        e.done()
        p.name = body.text("name")!!; p.client = body.text("client"); p.note = body.text("note")
        body.date("started_on")?.let { p.startedOn = it }
        family.account(p.accountId)?.name = "Proyek: ${p.name}"
        family.projectJson(p, user, true)
    }

    post("projects/{id}/finish", "projects.manage") {
        val p = family.projects.firstOrNull { it.id == id() } ?: notFound("Proyek")
        if (p.status != "aktif") refuse("Proyek ini sudah selesai.")
        val wallet = family.account(p.accountId)!!
        val rest = family.balance(wallet)
        val e = Errors()
        val date = if (body.text("date") == null) today() else body.date("date")
        e.checkDate("date", date, body.text("date") ?: today().toString(), "Tanggal selesai")
        if (date != null && date.isBefore(p.startedOn)) e.add("date", "Tanggal selesai tidak boleh sebelum proyek dimulai.")
        var target: Account? = null
        if (rest > 0) {
            val tid = body.int("to_account_id")
            target = family.account(tid)
            when {
                tid == null -> e.add("to_account_id", "Pilih akun penampung sisa dana.")
                target == null -> e.add("to_account_id", "Akun tidak ditemukan.")
                target.type == "proyek" -> e.add("to_account_id", "Pilih akun biasa, bukan dompet proyek.")
                !target.isActive -> e.add("to_account_id", "Akun ${target.name} sedang nonaktif.")
            }
        }
        e.done()
        if (rest > 0) family.record(state, date!!, "transfer", rest, wallet.id, user, toAccountId = target!!.id,
            note = "Sisa dana ${p.name}", sourceType = "project", sourceId = p.id)
        p.status = "selesai"; p.finishedOn = date; wallet.isActive = false
        family.projectJson(p, user, true)
    }

    post("projects/{id}/reopen", "projects.manage") {
        val p = family.projects.firstOrNull { it.id == id() } ?: notFound("Proyek")
        if (p.status == "aktif") refuse("Proyek ini masih berjalan.")
        p.status = "aktif"; p.finishedOn = null
        family.account(p.accountId)?.isActive = true
        family.projectJson(p, user, true)
    }

    delete("projects/{id}", "projects.manage") {
        val p = family.projects.firstOrNull { it.id == id() } ?: notFound("Proyek")
        val wallet = family.account(p.accountId)!!
        if (family.touching(wallet).isNotEmpty()) refuse("Proyek yang sudah punya transaksi tidak bisa dihapus.")
        family.accounts.remove(wallet)
        family.projects.remove(p)
        obj("id" to p.id, "deleted" to true)
    }

    // ---- Reports -------------------------------------------------------------------------------------
    get("reports/summary", "reports.view", "transactions.view") {
        val e = Errors()
        val from = parseDate(q("from")); val to = parseDate(q("to"))
        e.check(from != null, "from", "Tanggal awal wajib diisi (TTTT-BB-HH).")
        e.check(to != null, "to", "Tanggal akhir wajib diisi (TTTT-BB-HH).")
        if (from != null && to != null) e.check(!to.isBefore(from), "to", "Tanggal akhir tidak boleh sebelum tanggal awal.")
        e.done()
        family.summaryJson(from!!, to!!, user)
    }

    get("reports/cashflow", "reports.view", "transactions.view") {
        val end = monthParam("end")
        val months = q("months")?.toIntOrNull() ?: 6
        if (months !in 1..36) invalid("months", "Pilih 1 sampai 36 bulan.")
        (months - 1 downTo 0).map { back ->
            val m = end.minusMonths(back.toLong())
            val txs = family.inRange(m.atDay(1), m.atEndOfMonth())
            val c = txs.filter(::counted)
            val income = c.filter { it.type == "in" }.sumOf { it.amount }
            val expense = c.filter { it.type == "out" }.sumOf { it.amount }
            val fin = txs.filter { !it.cancelled && it.financing }
            obj("month" to m.toString(), "income" to income, "expense" to expense, "saved" to income - expense,
                "financing_in" to fin.filter { it.type == "in" }.sumOf { it.amount },
                "financing_out" to fin.filter { it.type == "out" }.sumOf { it.amount })
        }
    }

    // ---- Budgets -------------------------------------------------------------------------------------
    get("budgets/{month}", "budgets.view", "reports.view") { family.budgetJson(monthParam()) }

    put("budgets/{month}", "budgets.manage") {
        val month = monthParam()
        val e = Errors()
        val lines = body.array("lines")?.map { Body(it as? kotlinx.serialization.json.JsonObject ?: kotlinx.serialization.json.JsonObject(emptyMap())) }.orEmpty()
        for (l in lines) {
            val c = family.category(l.int("category_id"))
            when {
                c == null -> e.add("category_id", "Kategori tidak ditemukan.")
                c.kind != "out" -> e.add("category_id", "Anggaran hanya untuk kategori uang keluar.")
            }
            e.check((l.long("amount") ?: -1) >= 0, "amount", "Jumlah anggaran tidak boleh minus.")
        }
        if (body.has("savings_target")) body.long("savings_target")?.let { e.check(it >= 0, "savings_target", "Target tabungan tidak boleh minus.") }
        e.done()
        val b = family.budgets.getOrPut(month.toString()) { BudgetMonth() }
        for (l in lines) {
            val amount = l.long("amount")!!
            if (amount == 0L) b.lines.remove(l.int("category_id")!!) else b.lines[l.int("category_id")!!] = amount
        }
        if (body.has("savings_target")) b.savingsTarget = body.long("savings_target")
        family.budgetJson(month)
    }

    post("budgets/{month}/copy-previous", "budgets.manage") {
        val month = monthParam()
        val prev = family.budgets[month.minusMonths(1).toString()]
        if (prev == null || (prev.lines.isEmpty() && prev.savingsTarget == null)) refuse("Anggaran bulan sebelumnya masih kosong.")
        family.budgets[month.toString()] = BudgetMonth(LinkedHashMap(prev.lines), prev.savingsTarget)
        family.budgetJson(month)
    }
}
