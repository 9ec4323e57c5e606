/*
 * Stand-in for the Keuangan app's backend, written for tests and local runs: not the real service.
 * The billing portal under /chat-api: catalog, sign-in with a one-time portal code, enrolment, billing
 * summary, orders, invoice detail, pay (a pending payment with a VA number or a payment URL) and cancel.
 * It is a billing stand-in: it answers unpaid. No endpoint, key or setting marks an invoice paid; only a
 * test may set `PortalInvoice.status = "lunas"` on the in-memory object (the subscription then extends).
 */
package id.nordeto.keuangan.standin

import kotlinx.serialization.json.JsonPrimitive

class PortalMethodDef(val code: String, val name: String, val va: Boolean, val fee: (Long) -> Long)

val PORTAL_METHODS = listOf(
    PortalMethodDef("BCAVA", "BCA Virtual Account", true) { 4_000 },
    PortalMethodDef("BRIVA", "BRI Virtual Account", true) { 4_000 },
    PortalMethodDef("QRIS", "QRIS", false) { total -> (total * 7 + 999) / 1000 },
)

val PORTAL_BANK_ACCOUNTS = listOf(mapOf("bank" to "Bank Contoh (stand-in)", "number" to "0000000000", "holder" to "Portal Stand-in"))

fun portalPrice(p: PlanDef, cycle: String) = if (cycle == "tahunan") p.price * 10 else p.price

fun Family.portalService(): Any {
    val s = subscription
    val status = when (s.status) { "active" -> if (s.isTrial) "trial" else "aktif"; "grace" -> "tenggang"; else -> "berakhir" }
    return obj("plan" to (plan(s.plan)?.label ?: s.plan), "plan_code" to s.plan, "status" to status, "period_end" to s.endsOn, "trial" to s.isTrial)
}

fun portalInvoiceJson(i: PortalInvoice) = obj(
    "id" to i.id, "number" to i.number, "plan" to (plan(i.planCode)?.label ?: i.planCode), "plan_code" to i.planCode,
    "cycle" to i.cycle, "total" to i.total, "status" to i.status, "payable" to (i.status == "belum_bayar"),
    "due_on" to i.dueOn, "created_at" to i.createdAt, "has_pending" to (i.pending != null),
)

fun pendingJson(p: PortalPending) = obj(
    "method_code" to p.methodCode, "method_name" to p.methodName, "va_number" to p.vaNumber, "payment_url" to p.paymentUrl,
    "amount" to p.amount, "fee" to p.fee, "total" to p.amount + p.fee, "expires_at" to p.expiresAt,
    // camelCase twins for a client class without @SerialName
    "methodName" to p.methodName, "vaNumber" to p.vaNumber, "paymentUrl" to p.paymentUrl,
)

fun Family.billingJson() = obj("service" to portalService(), "invoices" to portal!!.invoices.sortedByDescending { it.id }.map(::portalInvoiceJson))

fun Router.portalRoutes() {
    fun Call.portalAuth(): Pair<Family, User> {
        val token = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val s = token?.let { state.portalSessions[it] } ?: fail(401, "Sesi portal sudah berakhir.")
        val f = state.family(s.familyId) ?: fail(401, "Sesi portal sudah berakhir.")
        val u = f.user(s.userId)?.takeIf { it.isActive } ?: fail(401, "Sesi portal sudah berakhir.")
        f.settle()
        return f to u
    }
    fun Call.ownerBilling(): Pair<Family, User> {
        val (f, u) = portalAuth()
        if (f.portal == null) fail(404, "Langganan keluarga ini belum terhubung ke portal pembayaran.")
        if (!f.isHead(u)) fail(403, "Tagihan langganan hanya bisa dibuka Kepala keluarga.")
        return f to u
    }
    fun Call.invoice(f: Family): PortalInvoice = f.portal!!.invoices.firstOrNull { it.id == id() } ?: notFound("Tagihan")

    get("catalog/keuangan", auth = false) {
        obj("plans" to PLANS.map { p ->
            obj("code" to p.code, "name" to p.label, "audience" to p.audience, "price_monthly" to p.price,
                "price_yearly" to portalPrice(p, "tahunan"), "limits" to mapOf("users" to p.users, "accounts" to p.accounts), "features" to p.features)
        }, "limits" to listOf(obj("key" to "users", "label" to "Anggota"), obj("key" to "accounts", "label" to "Akun")))
    }

    post("auth", auth = false) {
        if (body.text("product") != "keuangan") invalid("product", "Produk tidak dikenal.")
        val grant = state.portalCodes.firstOrNull { it.code == body.text("code") && !it.used && it.expiresAt >= System.currentTimeMillis() }
            ?: invalid("code", "Kode portal tidak berlaku. Coba lagi.")
        grant.used = true
        val token = newToken("prt_")
        state.portalSessions[token] = PortalSession(token, grant.familyId, grant.userId)
        obj("token" to token)
    }

    post("billing/enroll") {
        val (f, u) = portalAuth()
        if (!f.isHead(u)) fail(403, "Hanya Kepala keluarga yang bisa menghubungkan langganan ke portal.")
        if (f.portal == null) {
            val phone = u.phone?.filter { it.isDigit() }?.ifEmpty { null } ?: refuse("Kepala keluarga belum punya nomor HP.")
            if (state.families.any { it !== f && it.portal?.phone == phone }) refuse("Nomor HP ini sudah terdaftar di akun portal lain.")
            f.portal = PortalAccount(phone)
            state.log("portal: family #${f.id} enrolled with phone $phone")
        }
        f.billingJson()
    }

    get("billing") { ownerBilling().first.billingJson() }

    post("billing/orders") {
        val (f, _) = ownerBilling()
        val p = plan(body.text("plan")) ?: invalid("plan", "Pilih paket.")
        val cycle = body.text("cycle")
        if (cycle !in listOf("bulanan", "tahunan")) invalid("cycle", "Pilih bulanan atau tahunan.")
        if (f.portal!!.invoices.any { it.status == "belum_bayar" || it.status == "menunggu_verifikasi" }) {
            refuse("Masih ada tagihan yang belum selesai. Bayar atau batalkan dulu.")
        }
        val id = state.nextId("portalinvoice")
        val inv = PortalInvoice(id, "PRT-${today().year}-${id.toString().padStart(5, '0')}", p.code, cycle!!, portalPrice(p, cycle))
        f.portal!!.invoices += inv
        state.log("portal: invoice ${inv.number} for family #${f.id}: ${p.code} $cycle ${inv.total} (unpaid)")
        portalInvoiceJson(inv)
    }

    get("billing/invoices/{id}") {
        val (f, _) = ownerBilling()
        val inv = invoice(f)
        val payable = inv.status == "belum_bayar"
        obj("id" to inv.id, "number" to inv.number, "status" to inv.status, "total" to inv.total, "payable" to payable,
            "plan" to (plan(inv.planCode)?.label ?: inv.planCode), "cycle" to inv.cycle, "due_on" to inv.dueOn,
            "gateway" to obj("enabled" to payable,
                "methods" to if (payable) PORTAL_METHODS.map { m ->
                    obj("code" to m.code, "name" to m.name, "customer_fee" to m.fee(inv.total), "pay_amount" to inv.total + m.fee(inv.total))
                } else emptyList<Any>(),
                "pending" to inv.pending?.takeIf { payable }?.let(::pendingJson)),
            "bank_accounts" to PORTAL_BANK_ACCOUNTS)
    }

    post("billing/invoices/{id}/pay") {
        val (f, _) = ownerBilling()
        val inv = invoice(f)
        if (inv.status != "belum_bayar") refuse("Tagihan ini tidak menunggu pembayaran.")
        val m = PORTAL_METHODS.firstOrNull { it.code == body.text("method") } ?: invalid("method", "Metode pembayaran tidak dikenal.")
        val ref = "${inv.id}-${System.currentTimeMillis() % 100_000}"
        val va = if (m.va) "8808" + f.id.toString().padStart(6, '0') + inv.id.toString().padStart(6, '0') else null
        val p = PortalPending(m.code, m.name, va, if (m.va) null else "$origin/chat-api/checkout/$ref", inv.total, m.fee(inv.total),
            java.time.OffsetDateTime.now(JAKARTA).plusDays(1).withNano(0).toString())
        inv.pending = p
        state.log("portal: payment for ${inv.number} started via ${m.name} (${va ?: p.paymentUrl}); it stays unpaid in the stand-in")
        pendingJson(p)
    }

    post("billing/invoices/{id}/cancel") {
        val (f, _) = ownerBilling()
        val inv = invoice(f)
        if (inv.status != "belum_bayar") refuse("Hanya tagihan yang belum dibayar yang bisa dibatalkan.")
        inv.status = "batal"; inv.pending = null
        portalInvoiceJson(inv)
    }

    get("checkout/{ref}", auth = false) {
        Reply(200, JsonPrimitive("<!doctype html><meta charset=utf-8><title>Portal stand-in</title>" +
            "<p>Halaman pembayaran tiruan dari server stand-in. Tidak ada pembayaran yang diproses di sini.</p>"),
            "text/html; charset=utf-8")
    }
}
