/*
 * Stand-in for the Keuangan app's backend, written for tests and local runs: not the real service.
 * Sign-in, registration, profile, password change and reset (codes go to the server log), members,
 * invitations, roles and permissions, plans, subscription with transfer invoices and the portal code,
 * family settings, reminder settings and push devices.
 */
package id.nordeto.keuangan.standin

import java.security.SecureRandom
import java.util.UUID

/**
 * Shared source of randomness for both the six-digit reset codes and the eight-character portal
 * codes below.
 */
private val random = SecureRandom()
/**
 * Checked after checkPerson lowercases the input, so "Budi.S" is accepted and stored as "budi.s";
 * it allows 3 to 30 characters of a–z, digits, dot, underscore or minus.
 */
val USERNAME_RE = Regex("^[a-z0-9._-]{3,30}$")
val EMAIL_RE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
/**
 * Needs two-digit hours from 00 to 23 and minutes from 00 to 59, so "07:30" passes while "7:30"
 * and "24:00" fail.
 */
val TIME_RE = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")

/**
 * Returns the first rule that fails, in this order, or null when the password is acceptable;
 * register, profile, member and reset routes all use it.
 */
fun passwordProblem(pw: String?): String? = when {
    pw.isNullOrEmpty() -> "Kata sandi wajib diisi."
    pw.length < 10 -> "Kata sandi paling sedikit 10 karakter."
    pw.none { it.isLetter() } || pw.none { it.isDigit() } -> "Kata sandi harus memuat huruf dan angka."
    // The leaked-list lookup lowercases the password first, so the list only matches when it holds
    // lowercase entries.
    pw.lowercase() in LEAKED_PASSWORDS -> "Kata sandi ini pernah bocor di internet. Pilih yang lain."
    else -> null
}

/**
 * Example: "+62 812-3456-789" has 12 digits and contains only digits, plus, space or minus, so it
 * passes. Letters or brackets anywhere make it fail, whatever the digit count.
 */
fun phoneOk(p: String) = p.filter { it.isDigit() }.length in 9..15 && p.all { it.isDigit() || it in "+ -" }

/**
 * Keeps only the digits and needs at least six. Example: "0812-3456-7890" becomes "081234567890"
 * (12 digits), then "0812", six stars and "90". Fewer than six digits, or a null phone, gives
 * null.
 */
fun maskPhone(p: String?): String? = p?.filter { it.isDigit() }?.takeIf { it.length >= 6 }?.let {
    it.take(4) + "*".repeat(it.length - 6) + it.takeLast(2)
}

/**
 * The UUID loses its dashes, so the token is the prefix followed by 32 hex characters.
 */
fun newToken(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "")

// ---------------------------------------------------------------------------------------------
// JSON views
// ---------------------------------------------------------------------------------------------

fun Family.orderedPermissions(u: User): List<String> = permissionsOf(u).let { p -> ALL_PERMISSIONS.filter { it in p } }

/**
 * The tenant id is sent as a string, while user ids stay numeric.
 */
fun Family.meJson(u: User) = obj(
    "id" to u.id, "username" to u.username, "name" to u.name, "email" to u.email, "phone" to u.phone,
    "role" to roleOf(u).name, "role_label" to roleOf(u).displayName, "permissions" to orderedPermissions(u),
    "tenant" to obj("id" to id.toString(), "name" to name, "read_only" to readOnly),
)

/**
 * The transaction count leaves out system and cancelled entries, so it can be lower than the
 * number of records the member created.
 */
fun Family.managedUserJson(u: User) = obj(
    "id" to u.id, "name" to u.name, "username" to u.username, "email" to u.email, "phone" to u.phone,
    "role" to roleOf(u).name, "role_label" to roleOf(u).displayName, "is_active" to u.isActive,
    "last_login_at" to u.lastLoginAt, "created_at" to u.createdAt,
    "accounts_count" to accounts.count { it.ownerId == u.id },
    "transactions_count" to transactions.count { it.recordedBy == u.id && !it.system && !it.cancelled },
)

/**
 * Only a head may grant a protected role. Any other role needs the caller to hold every one of its
 * permissions, e.g. a role with {a, b} is refused to a caller holding only {a}. A role with no
 * permissions can be granted by anyone.
 */
fun Family.canGrant(caller: User, role: Role) =
    if (role.isProtected) isHead(caller) else role.permissions.all { it in permissionsOf(caller) }

/**
 * A protected role always reports the full catalog, whatever its stored set holds. Other roles
 * list only their catalog permissions, in catalog order.
 */
fun Family.roleJson(r: Role, caller: User) = obj(
    "id" to r.id, "name" to r.name, "display_name" to r.displayName, "label" to r.displayName,
    "description" to r.description,
    "permissions" to (if (r.isProtected) ALL_PERMISSIONS else ALL_PERMISSIONS.filter { it in r.permissions }),
    "is_protected" to r.isProtected, "users_count" to users.count { it.roleId == r.id },
    "grantable" to canGrant(caller, r),
)

/**
 * A pending invitation whose expiry day has passed is reported as "expired", but its stored status
 * stays "pending". The resend route therefore still accepts it.
 */
fun Family.invitationJson(i: Invitation): Any {
    val status = if (i.status == "pending" && i.expiresOn.isBefore(today())) "expired" else i.status
    val role = roles.firstOrNull { it.name == i.role }
    return obj("id" to i.id, "email" to i.email, "role" to i.role, "role_label" to role?.displayName, "status" to status,
        "invited_by" to user(i.invitedBy)?.name, "sent_at" to i.sentAt, "expires_at" to "${i.expiresOn}T23:59:59+07:00")
}

fun planJson(p: PlanDef) = obj("code" to p.code, "label" to p.label, "price" to p.price, "users" to p.users,
    "accounts" to p.accounts, "for" to p.audience, "features" to p.features)

/**
 * Falls back to the raw plan code as its label when the code is no longer among the known plans.
 */
fun subInvoiceJson(i: SubInvoice) = obj(
    "id" to i.id, "number" to i.number, "plan" to i.plan, "plan_label" to (plan(i.plan)?.label ?: i.plan),
    "months" to i.months, "free" to i.free, "amount" to i.amount, "status" to i.status, "due_on" to i.dueOn,
    "period_starts_on" to i.periodStartsOn, "period_ends_on" to i.periodEndsOn, "created_at" to i.createdAt,
)

/**
 * The usage counts follow the same rules that the invoice route and userLimitProblem enforce:
 * active users only, and active accounts that are not of type "proyek".
 */
fun Family.subscriptionJson(): Any {
    val s = subscription
    val p = plan(s.plan)
    return obj(
        "plan" to s.plan, "plan_label" to (p?.label ?: s.plan), "status" to s.status, "is_trial" to s.isTrial,
        "ends_on" to s.endsOn, "days_left" to s.daysLeft,
        "expiring" to (s.status == "active" && s.daysLeft <= EXPIRING_DAYS),
        "grace_days" to s.graceDays, "read_only" to s.readOnly, "portal_managed" to (portal != null),
        "limits" to obj("users" to p?.users, "accounts" to p?.accounts),
        "usage" to obj("users" to users.count { it.isActive },
            "accounts" to accounts.count { it.isActive && it.type != "proyek" },
            "transactions" to transactions.count { !it.system && !it.cancelled }),
        "pending_invoice" to subscriptionInvoices.lastOrNull { it.status == "pending" }?.let(::subInvoiceJson),
        "plans" to PLANS.map(::planJson),
        "months" to MONTH_OPTIONS.map { obj("months" to it.first, "free" to it.second) },
        "bank" to BILLING_BANK,
    )
}

/**
 * The scheduler is always reported as running and never delayed; only the device count reflects
 * real state.
 */
fun Family.pushState(u: User, s: StandInState) = obj(
    "ready" to devices.any { it.userId == u.id }, "devices" to devices.count { it.userId == u.id },
    "scheduler" to obj("running" to true, "last_run_at" to s.schedulerLastRun, "delayed_since" to null),
)

/**
 * Even a plain read stores default prefs for a user who has none, so the first GET creates the
 * record.
 */
fun Family.reminderJson(u: User, s: StandInState): Any {
    val p = reminderPrefs.getOrPut(u.id) { ReminderPrefs() }
    return obj("bills_enabled" to p.billsEnabled, "bills_days_before" to p.billsDaysBefore, "bills_time" to p.billsTime,
        "debts_enabled" to p.debtsEnabled, "debts_days_before" to p.debtsDaysBefore, "debts_time" to p.debtsTime,
        "agenda_enabled" to p.agendaEnabled, "push" to pushState(u, s))
}

// ---------------------------------------------------------------------------------------------
// Shared steps
// ---------------------------------------------------------------------------------------------

fun StandInState.issueToken(user: User, deviceName: String?): String {
    // The session map is keyed by the token itself, so logout and revokeSessions can find a
    // session directly from it.
    val token = newToken("skn_")
    sessions[token] = Session(token, user.id, deviceName)
    // Both sign-in and registration pass through here, so a newly registered head already has a
    // last-login stamp.
    user.lastLoginAt = nowStamp()
    return token
}

/**
 * With keep set, the caller's own session survives, as after a password change. Without it, every
 * session of that user is dropped.
 */
fun StandInState.revokeSessions(user: User, keep: String? = null) {
    sessions.values.removeIf { it.userId == user.id && it.token != keep }
}

/** Validates the person fields shared by register, profile and member forms. */
fun StandInState.checkPerson(e: Errors, b: Body, self: User?, requireEmail: Boolean) {
    val name = b.text("name")
    e.check(name != null, "name", "Nama wajib diisi.")
    e.check((name?.length ?: 0) <= 80, "name", "Nama paling panjang 80 karakter.")
    // Lowercased before all three checks, so uniqueness is tested on the same form that the routes
    // store.
    val username = b.text("username")?.lowercase()
    when {
        username == null -> e.add("username", "Nama pengguna wajib diisi.")
        !USERNAME_RE.matches(username) -> e.add("username", "Nama pengguna 3–30 karakter: huruf kecil, angka, titik, minus, atau garis bawah.")
        // The user being edited is excluded, so someone keeping their own username passes.
        // Duplicate email is not checked here; each caller checks it itself.
        userByUsername(username).let { it != null && it.id != self?.id } -> e.add("username", "Nama pengguna sudah dipakai.")
    }
    val email = b.text("email")
    when {
        // A missing email is only an error when requireEmail is true. Register sets it; profile
        // and member forms do not.
        email == null -> if (requireEmail) e.add("email", "Email wajib diisi.")
        !EMAIL_RE.matches(email) -> e.add("email", "Format email belum benar.")
    }
    // The phone is optional and only validated when present.
    b.text("phone")?.let { e.check(phoneOk(it), "phone", "Nomor HP belum benar (9–15 angka).") }
}

/**
 * Every new family gets its own copy of the starter roles, with fresh ids and mutable permission
 * sets. Only the role named HEAD_ROLE is marked protected.
 */
fun Family.addRoleSet(s: StandInState) {
    for ((names, description, perms) in STARTER_ROLES) {
        roles += Role(s.nextId("role"), names.first, names.second, description, perms.toMutableSet(), names.first == HEAD_ROLE)
    }
}

/** Users limit of the family's plan, as a refusal message, or null when there is room. */
fun Family.userLimitProblem(extra: Int = 0): String? {
    // With no matching plan, or a plan without a user cap, there is no limit.
    val p = plan(subscription.plan) ?: return null
    val limit = p.users ?: return null
    // Pending, unexpired invitations count as seats already taken. The check refuses at used ≥
    // limit, so it runs before adding. Example: limit 3, two active users and one pending
    // invitation gives 3 ≥ 3, refused.
    val used = users.count { it.isActive } + invitations.count { it.status == "pending" && !it.expiresOn.isBefore(today()) } + extra
    return if (used >= limit) "Paket ${p.label} hanya untuk $limit anggota. Ganti paket untuk menambah anggota." else null
}

// ---------------------------------------------------------------------------------------------
// Routes
// ---------------------------------------------------------------------------------------------

fun Router.authRoutes() {
    // Runs without a session. Errors for missing fields come first, then credentials, then family
    // suspension, then the user's active flag.
    post("auth/login", auth = false) {
        val e = Errors()
        val username = body.text("username")
        val password = body.str("password")
        e.check(username != null, "username", "Nama pengguna wajib diisi.")
        e.check(!password.isNullOrEmpty(), "password", "Kata sandi wajib diisi.")
        e.done()
        val user = state.userByUsername(username!!)
        // An unknown user and a wrong password get the same message. The suspension and
        // deactivation answers are only reached with correct credentials.
        if (user == null || user.password != password) {
            throw ApiError(422, "Nama pengguna atau kata sandi salah.", mapOf("password" to listOf("Nama pengguna atau kata sandi salah.")))
        }
        val family = state.familyOf(user)
        family.settle()
        if (family.suspended) fail(401, SUSPENDED_MESSAGE, "TENANT_SUSPENDED")
        if (!user.isActive) invalid("username", "Akun Anda sudah dinonaktifkan. Hubungi Kepala keluarga.")
        // Device name is stored with the session; logout later uses it to drop the matching push
        // devices.
        obj("token" to state.issueToken(user, body.text("device_name")), "user" to family.meJson(user))
    }

    // Open without auth, so a call with no or stale session still answers 200 and changes nothing.
    post("auth/logout", auth = false) {
        val s = session
        if (s != null) {
            state.sessions.remove(s.token)
            // Only devices of the same user with the same device name are removed. A session
            // without a device name leaves every device in place.
            if (s.deviceName != null) familyOrNull?.devices?.removeIf { it.userId == s.userId && it.deviceName == s.deviceName }
        }
        Reply(200, obj("message" to "Anda sudah keluar."))
    }

    post("register", auth = false, created = true) {
        val e = Errors()
        // Two body keys are accepted for the family name. The first present wins, and errors are
        // reported under "organization" for either.
        val org = body.text("organization_name") ?: body.text("organization")
        e.check(org != null, "organization", "Nama keluarga wajib diisi.")
        e.check((org?.length ?: 0) <= 80, "organization", "Nama keluarga paling panjang 80 karakter.")
        val kind = body.text("organization_type") ?: "rumah_tangga"
        e.check(TEMPLATES.any { it.key == kind }, "organization", "Jenis pembukuan tidak dikenal.")
        state.checkPerson(e, body, null, requireEmail = true)
        // The email is compared case-insensitively across users of all families, not just one.
        body.text("email")?.let { em ->
            e.check(state.users().none { it.email.equals(em, ignoreCase = true) }, "email", "Email ini sudah terdaftar.")
        }
        val password = body.str("password")
        passwordProblem(password)?.let { e.add("password", it) }
        e.check(body.str("password_confirmation") == password, "password_confirmation", "Belum sama dengan kata sandi di atas.")
        // Either consent key works. A missing or false value is an error, because only an explicit
        // true passes.
        e.check((body.bool("accepted_terms") ?: body.bool("agree")) == true, "agree",
            "Setujui Syarat layanan dan Kebijakan privasi untuk melanjutkan.")
        e.done()
        // The !! unwraps are sound only because e.done() above leaves the call when any check
        // failed, and org was required there.
        val family = Family(state.nextId("family"), org!!, kind, null,
            SubscriptionState(TRIAL_PLAN, isTrial = true, endsOn = today().plusDays(TRIAL_DAYS.toLong())))
        family.addRoleSet(state)
        val head = User(state.nextId("user"), family.id, body.text("name")!!, body.text("username")!!.lowercase(),
            body.text("email"), body.text("phone"), family.roles.first { it.isProtected }.id, password!!)
        family.users += head
        state.families += family
        state.log("family #${family.id} \"${family.name}\" registered by ${head.username}; trial until ${family.subscription.endsOn}")
        obj("token" to state.issueToken(head, body.text("device_name")), "user" to family.meJson(head))
    }

    get("auth/me") { family.meJson(user) }

    // Validates everything before changing anything. Email uniqueness excludes the caller, so
    // resending one's own email passes.
    put("profile") {
        val e = Errors()
        state.checkPerson(e, body, user, requireEmail = false)
        body.text("email")?.let { em ->
            e.check(state.users().none { it.id != user.id && it.email.equals(em, ignoreCase = true) }, "email", "Email ini sudah dipakai anggota lain.")
        }
        e.done()
        // Name and username are safe to unwrap because checkPerson required them.
        user.name = body.text("name")!!; user.username = body.text("username")!!.lowercase()
        // Email and phone are replaced by whatever the body gives, including null, so leaving them
        // out clears them.
        user.email = body.text("email"); user.phone = body.text("phone")
        family.meJson(user)
    }

    put("profile/password") {
        // Each field accepts several key names, with the first present one winning.
        val current = body.str("current_password") ?: body.str("current")
        val next = body.str("password") ?: body.str("new_password") ?: body.str("next")
        val confirm = body.str("password_confirmation") ?: body.str("confirmation") ?: body.str("confirm")
        val e = Errors()
        e.check(current == user.password, "current_password", "Kata sandi sekarang salah.")
        passwordProblem(next)?.let { e.add("password", it) }
        // The "must differ" check is skipped when the new password already failed the rules, so
        // only one password error is shown.
        if (!e.has("password")) e.check(next != user.password, "password", "Kata sandi baru harus berbeda dari yang sekarang.")
        e.check(confirm == next, "password_confirmation", "Belum sama dengan kata sandi baru.")
        e.done()
        user.password = next!!
        // The current session stays valid; every other session of this user ends.
        state.revokeSessions(user, keep = session?.token)
        obj("updated" to true)
    }

    // Password reset (not yet in KeuanganApi): a one-time code, written to the server log.
    post("auth/password/reset", auth = false) {
        val username = body.text("username") ?: invalid("username", "Nama pengguna wajib diisi.")
        val user = state.userByUsername(username) ?: invalid("username", "Nama pengguna tidak ditemukan.")
        val family = state.familyOf(user)
        if (family.suspended) fail(401, SUSPENDED_MESSAGE, "TENANT_SUSPENDED")
        if (!user.isActive) invalid("username", "Akun ini sudah dinonaktifkan. Hubungi Kepala keluarga.")
        // Older codes for this user are burned, so only the newest one can be confirmed.
        state.resetCodes.filter { it.username == user.username }.forEach { it.used = true }
        // nextInt(900_000) gives 0 to 899 999, so adding 100 000 always yields a six-digit code
        // from 100000 to 999999.
        val code = (random.nextInt(900_000) + 100_000).toString()
        // The expiry is an absolute epoch-millis time, 300 000 ms (five minutes) from now,
        // matching expires_in_seconds below.
        state.resetCodes += ResetCode(user.username, code, System.currentTimeMillis() + 300_000)
        state.log("password reset code for ${user.username}: $code (valid 5 minutes)")
        val masked = maskPhone(user.phone)
        obj("masked_phone" to masked, "expires_in_seconds" to 300,
            "message" to (masked?.let { "Kode verifikasi dibuat untuk nomor $it. Berlaku 5 menit." } ?: "Kode verifikasi dibuat. Berlaku 5 menit."))
    }

    post("auth/password/reset/confirm", auth = false) {
        val username = body.text("username") ?: invalid("username", "Nama pengguna wajib diisi.")
        val user = state.userByUsername(username) ?: invalid("username", "Nama pengguna tidak ditemukan.")
        // Takes the newest unused code for the user. An expired one is refused here without being
        // marked used.
        val grant = state.resetCodes.lastOrNull { it.username == user.username && !it.used }
        if (grant == null || grant.expiresAt < System.currentTimeMillis()) invalid("code", "Kode sudah tidak berlaku. Minta kode baru.")
        if (grant.code != body.text("code")) {
            // Each wrong guess is counted on the code. The fifth wrong one burns it, so the user
            // must request a new code.
            grant.attempts++
            if (grant.attempts >= 5) grant.used = true
            invalid("code", "Kode verifikasi salah.")
        }
        val password = body.str("password")
        passwordProblem(password)?.let { invalid("password", it) }
        // The confirmation is optional here: it is only compared when the key is present.
        if (body.has("password_confirmation") && body.str("password_confirmation") != password) {
            invalid("password_confirmation", "Belum sama dengan kata sandi baru.")
        }
        // The code is burned only after every check has passed, so a failed password check leaves
        // it usable.
        grant.used = true
        user.password = password!!
        // No session is kept, so the user must sign in again on every device.
        state.revokeSessions(user)
        obj("message" to "Kata sandi sudah diganti. Silakan masuk dengan kata sandi baru.")
    }

    // ---- Members -------------------------------------------------------------------------------
    get("users", "users.manage") { family.users.sortedBy { it.name.lowercase() }.map(family::managedUserJson) }

    get("users/options") {
        // Only active members, sorted by name case-insensitively. manages_cash is true when they
        // own at least one active account.
        family.users.filter { it.isActive }.sortedBy { it.name.lowercase() }.map { u ->
            obj("id" to u.id, "name" to u.name, "role" to family.roleOf(u).name, "role_label" to family.roleOf(u).displayName,
                "manages_cash" to family.accounts.any { it.ownerId == u.id && it.isActive })
        }
    }

    post("users", "users.manage", created = true) {
        val e = Errors()
        state.checkPerson(e, body, null, requireEmail = false)
        val role = family.roles.firstOrNull { it.name == body.text("role") }
        when {
            role == null -> e.add("role", "Pilih peran.")
            !family.canGrant(user, role) -> e.add("role", "Anda tidak bisa memberikan peran ini.")
        }
        passwordProblem(body.str("password"))?.let { e.add("password", it) }
        e.done()
        // The seat limit is checked after the form is valid, so a full plan only refuses
        // well-formed requests.
        family.userLimitProblem()?.let(::refuse)
        val u = User(state.nextId("user"), family.id, body.text("name")!!, body.text("username")!!.lowercase(),
            body.text("email"), body.text("phone"), role!!.id, body.str("password")!!)
        family.users += u
        family.managedUserJson(u)
    }

    put("users/{id}", "users.manage") {
        val target = family.user(id()) ?: notFound("Anggota")
        val e = Errors()
        state.checkPerson(e, body, target, requireEmail = false)
        val role = family.roles.firstOrNull { it.name == body.text("role") }
        val active = body.bool("is_active") ?: target.isActive
        // The null-role branch comes first, so the later branches and the role!! below never see a
        // null role.
        when {
            role == null -> e.add("role", "Pilih peran.")
            // A member may resubmit their own role unchanged, but switching it is refused.
            target.id == user.id && role.id != target.roleId -> e.add("role", "Anda tidak bisa mengubah peran Anda sendiri.")
            role.id != target.roleId && !family.canGrant(user, role) -> e.add("role", "Anda tidak bisa memberikan peran ini.")
        }
        if (target.id == user.id && !active) e.add("is_active", "Anda tidak bisa menonaktifkan akun Anda sendiri.")
        e.done()
        // Counts the active heads other than the target, then adds one if the target stays active
        // with a protected role. Example: the only head demoting themselves gives 0 + 0, refused.
        val headsLeft = family.users.count { it.isActive && family.isHead(it) && it.id != target.id } +
            (if (active && role!!.isProtected) 1 else 0)
        if (headsLeft == 0) refuse("Harus tetap ada satu Kepala keluarga yang aktif.")
        // The seat limit only applies when an inactive member is being reactivated.
        if (active && !target.isActive) family.userLimitProblem()?.let(::refuse)
        target.name = body.text("name")!!; target.username = body.text("username")!!.lowercase()
        target.email = body.text("email"); target.phone = body.text("phone")
        target.roleId = role!!.id
        // Compared before isActive is overwritten, so sessions are dropped only on the transition
        // from active to inactive.
        if (target.isActive && !active) state.revokeSessions(target)
        target.isActive = active
        family.managedUserJson(target)
    }

    delete("users/{id}", "users.manage") {
        val target = family.user(id()) ?: notFound("Anggota")
        if (target.id == user.id) refuse("Anda tidak bisa menghapus akun Anda sendiri.")
        // Deleting a head is refused unless another active head remains.
        if (family.isHead(target) && family.users.none { it.id != target.id && it.isActive && family.isHead(it) }) {
            refuse("Harus tetap ada satu Kepala keluarga yang aktif.")
        }
        // Accounts owned by the member are kept but left without an owner; their devices and
        // sessions go too.
        family.accounts.filter { it.ownerId == target.id }.forEach { it.ownerId = null }
        family.devices.removeIf { it.userId == target.id }
        state.revokeSessions(target)
        family.users.remove(target)
        obj("id" to target.id, "deleted" to true)
    }

    put("users/{id}/password", "users.manage") {
        val target = family.user(id()) ?: notFound("Anggota")
        passwordProblem(body.str("password"))?.let { invalid("password", it) }
        target.password = body.str("password")!!
        // All of the target's sessions end, including the caller's own when the target is the
        // caller.
        state.revokeSessions(target)
        obj("updated" to true)
    }

    // ---- Invitations (InvitationApi) -------------------------------------------------------------
    get("invitations", "users.manage") { family.invitations.sortedByDescending { it.id }.map(family::invitationJson) }

    post("invitations", "users.manage", created = true) {
        val e = Errors()
        // The email is lowercased before storing, so the duplicate check on stored invitations
        // compares like with like.
        val email = body.text("email")?.lowercase()
        when {
            email == null -> e.add("email", "Email wajib diisi.")
            !EMAIL_RE.matches(email) -> e.add("email", "Format email belum benar.")
            family.users.any { it.email.equals(email, ignoreCase = true) } -> e.add("email", "Email ini sudah dipakai anggota keluarga.")
            // Only pending invitations that have not yet expired block a new one. An expired one
            // does not.
            family.invitations.any { it.email == email && it.status == "pending" && !it.expiresOn.isBefore(today()) } ->
                e.add("email", "Undangan ke email ini masih menunggu.")
        }
        val role = family.roles.firstOrNull { it.name == body.text("role") }
        when {
            role == null -> e.add("role", "Pilih peran.")
            !family.canGrant(user, role) -> e.add("role", "Anda tidak bisa memberikan peran ini.")
        }
        e.done()
        // The pending invitation does not exist yet when the limit is checked, so it is not
        // counted.
        family.userLimitProblem()?.let(::refuse)
        val inv = Invitation(state.nextId("invitation"), email!!, role!!.name, user.id)
        family.invitations += inv
        state.log("invitation #${inv.id} for $email as ${role.name} (valid until ${inv.expiresOn})")
        family.invitationJson(inv)
    }

    post("invitations/{id}/resend", "users.manage") {
        val inv = family.invitations.firstOrNull { it.id == id() } ?: notFound("Undangan")
        // Tests the stored status, so an invitation shown as "expired" can still be resent, which
        // renews it.
        if (inv.status != "pending") refuse("Undangan ini sudah tidak menunggu.")
        // Resending moves the expiry to seven days from today.
        inv.sentAt = nowStamp(); inv.expiresOn = today().plusDays(7)
        state.log("invitation #${inv.id} resent to ${inv.email} (valid until ${inv.expiresOn})")
        family.invitationJson(inv)
    }

    delete("invitations/{id}", "users.manage") {
        val inv = family.invitations.firstOrNull { it.id == id() } ?: notFound("Undangan")
        family.invitations.remove(inv)
        obj("id" to inv.id, "deleted" to true)
    }

    // ---- Roles & permissions ---------------------------------------------------------------------
    get("permissions") {
        PERMISSION_CATALOG.map { m ->
            obj("module" to m.module, "label" to m.label, "permissions" to m.permissions.map { obj("name" to it.first, "description" to it.second) })
        }
    }
    get("roles/options", "users.manage", "roles.view") { family.roles.map { family.roleJson(it, user) } }
    get("roles", "roles.view", "users.manage") { family.roles.map { family.roleJson(it, user) } }

    // Shared by create and update. existing excludes the role's own name from the duplicate check
    // on display names.
    fun Call.roleInput(existing: Role?): Triple<String, String?, Set<String>> {
        val e = Errors()
        val display = body.text("display_name")
        when {
            display == null -> e.add("display_name", "Nama peran wajib diisi.")
            display.length > 60 -> e.add("display_name", "Nama peran paling panjang 60 karakter.")
            family.roles.any { it.id != existing?.id && it.displayName.equals(display, ignoreCase = true) } ->
                e.add("display_name", "Nama peran sudah dipakai.")
        }
        val description = body.text("description")
        e.check((description?.length ?: 0) <= 200, "description", "Keterangan paling panjang 200 karakter.")
        // Array items that are not JSON primitives are dropped. A missing array gives an empty
        // set, which is valid.
        val perms = body.array("permissions")?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.content }?.toSet() ?: emptySet()
        when {
            perms.any { it !in ALL_PERMISSIONS } -> e.add("permissions", "Ada izin yang tidak dikenal.")
            // A head may put any catalog permission into a role; anyone else only permissions
            // found in this call's own permission set.
            !family.isHead(user) && perms.any { it !in permissions } -> e.add("permissions", "Anda hanya bisa memberikan izin yang Anda punya.")
        }
        e.done()
        return Triple(display!!, description, perms)
    }

    post("roles", "roles.create", created = true) {
        val (display, description, perms) = roleInput(null)
        // Builds a slug from the display name. Example: "Anak Remaja!" becomes "anak_remaja"; a
        // name with no ASCII letters or digits becomes "peran".
        val base = display.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifEmpty { "peran" }
        var name = base; var n = 2
        // On a clash it tries base_2, then base_3, and so on until the name is free.
        while (family.roles.any { it.name == name }) name = "${base}_${n++}"
        val role = Role(state.nextId("role"), name, display, description, perms.toMutableSet(), false)
        family.roles += role
        family.roleJson(role, user)
    }

    put("roles/{id}", "roles.update") {
        val role = family.roles.firstOrNull { it.id == id() } ?: notFound("Peran")
        // Protected roles and the caller's own role cannot be edited. Both checks run before
        // validating the body.
        if (role.isProtected) refuse("Peran ${role.displayName} selalu memegang semua izin dan tidak bisa diubah.")
        if (role.id == user.roleId) refuse("Anda tidak bisa mengubah peran Anda sendiri.")
        val (display, description, perms) = roleInput(role)
        role.displayName = display; role.description = description; role.permissions = perms.toMutableSet()
        family.roleJson(role, user)
    }

    delete("roles/{id}", "roles.delete") {
        val role = family.roles.firstOrNull { it.id == id() } ?: notFound("Peran")
        if (role.isProtected) refuse("Peran ${role.displayName} tidak bisa dihapus.")
        // Any member holding the role blocks deletion, whether or not that member is active.
        if (family.users.any { it.roleId == role.id }) refuse("Peran ini masih dipakai anggota. Pindahkan anggotanya dulu.")
        family.roles.remove(role)
        obj("id" to role.id, "deleted" to true)
    }

    // ---- Plans, subscription, portal code ----------------------------------------------------------
    get("plans", auth = false) { obj("plans" to PLANS.map(::planJson), "trial_days" to TRIAL_DAYS, "trial_plan" to TRIAL_PLAN) }

    get("subscription") { family.subscriptionJson() }

    get("subscription/invoices", "subscription.manage") { family.subscriptionInvoices.sortedByDescending { it.id }.map(::subInvoiceJson) }

    post("subscription/invoices", "subscription.manage", created = true) {
        val p = plan(body.text("plan")) ?: invalid("plan", "Pilih paket.")
        val months = body.int("months")
        // The months value must match a MONTH_OPTIONS entry. Its second element is the free months
        // added on top.
        val option = MONTH_OPTIONS.firstOrNull { it.first == months } ?: invalid("months", "Pilih lama langganan.")
        // Only one pending invoice is allowed at a time.
        if (family.subscriptionInvoices.any { it.status == "pending" }) {
            refuse("Masih ada tagihan yang belum dibayar. Bayar atau batalkan dulu tagihan itu.")
        }
        val usedUsers = family.users.count { it.isActive }
        val usedAccounts = family.accounts.count { it.isActive && it.type != "proyek" }
        // Refuses only when usage exceeds the cap, so usage equal to the cap is allowed.
        if (p.users != null && usedUsers > p.users) refuse("Paket ${p.label} hanya untuk ${p.users} anggota, sedangkan anggota aktif ada $usedUsers.")
        if (p.accounts != null && usedAccounts > p.accounts) refuse("Paket ${p.label} hanya untuk ${p.accounts} akun, sedangkan akun aktif ada $usedAccounts.")
        // The new period starts the day after the current one ends, or today if it already ended.
        // Example: 10 days left means it starts on day 11.
        val start = maxOf(today(), family.subscription.endsOn.plusDays(1))
        val id = state.nextId("subinvoice")
        // The number pads the id to five digits, e.g. id 42 gives INV/<year>/00042. The amount
        // charges only paid months, not free ones.
        val inv = SubInvoice(id, "INV/${today().year}/${id.toString().padStart(5, '0')}", p.code, option.first, option.second,
            p.price * option.first, today().plusDays(3), start, start.plusMonths((option.first + option.second).toLong()).minusDays(1))
        family.subscriptionInvoices += inv
        state.log("transfer invoice ${inv.number} for family #${family.id}: ${p.code} × ${inv.months} = ${inv.amount} (awaits payment)")
        subInvoiceJson(inv)
    }

    post("subscription/invoices/{id}/cancel", "subscription.manage") {
        val inv = family.subscriptionInvoices.firstOrNull { it.id == id() } ?: notFound("Tagihan")
        if (inv.status != "pending") refuse("Hanya tagihan yang menunggu pembayaran yang bisa dibatalkan.")
        inv.status = "cancelled"
        subInvoiceJson(inv)
    }

    post("subscription/portal-code") {
        // Expired and used codes are purged before each new one is issued.
        state.portalCodes.removeIf { it.expiresAt < System.currentTimeMillis() || it.used }
        // The alphabet has 32 symbols, so nextInt(32) can pick each of them. Eight picks give the
        // code.
        val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
        state.portalCodes += PortalCodeGrant(code, family.id, user.id, System.currentTimeMillis() + 300_000)
        obj("code" to code, "product" to "keuangan")
    }

    // ---- Settings ----------------------------------------------------------------------------------
    get("settings") { obj("name" to family.name, "kind" to family.kind, "address" to family.address) }

    put("settings", "settings.manage") {
        val e = Errors()
        val name = body.text("name")
        e.check(name != null, "name", "Nama keluarga wajib diisi.")
        e.check((name?.length ?: 0) <= 80, "name", "Nama paling panjang 80 karakter.")
        val address = body.text("address")
        e.check((address?.length ?: 0) <= 160, "address", "Alamat paling panjang 160 karakter.")
        // An absent kind keeps the current one. An absent address clears the stored address.
        val kind = body.text("kind") ?: family.kind
        e.check(TEMPLATES.any { it.key == kind }, "kind", "Jenis pembukuan tidak dikenal.")
        e.done()
        family.name = name!!; family.address = address; family.kind = kind
        obj("name" to family.name, "kind" to family.kind, "address" to family.address)
    }

    // ---- Reminders & push ----------------------------------------------------------------------------
    get("reminders/settings") { family.reminderJson(user, state) }

    put("reminders/settings") {
        val p = family.reminderPrefs.getOrPut(user.id) { ReminderPrefs() }
        val e = Errors()
        // Every field is validated before any write, so one bad value leaves all prefs unchanged.
        for (k in listOf("bills_days_before", "debts_days_before")) body.int(k)?.let { e.check(it in 0..30, k, "Pilih 0 sampai 30 hari.") }
        for (k in listOf("bills_time", "debts_time")) body.text(k)?.let { e.check(TIME_RE.matches(it), k, "Jam belum benar (JJ:MM).") }
        e.done()
        // Only keys present in the body change a pref; absent keys keep their stored values.
        body.bool("bills_enabled")?.let { p.billsEnabled = it }
        body.int("bills_days_before")?.let { p.billsDaysBefore = it }
        body.text("bills_time")?.let { p.billsTime = it }
        body.bool("debts_enabled")?.let { p.debtsEnabled = it }
        body.int("debts_days_before")?.let { p.debtsDaysBefore = it }
        body.text("debts_time")?.let { p.debtsTime = it }
        body.bool("agenda_enabled")?.let { p.agendaEnabled = it }
        family.reminderJson(user, state)
    }

    get("push/config") {
        // Snake-case keys, with camelCase twins for a client class without @SerialName.
        val android = FIREBASE_ANDROID + mapOf("projectId" to FIREBASE_ANDROID["project_id"], "appId" to FIREBASE_ANDROID["app_id"],
            "apiKey" to FIREBASE_ANDROID["api_key"], "senderId" to FIREBASE_ANDROID["sender_id"])
        obj("enabled" to true, "android" to android)
    }

    post("push/devices") {
        val token = body.text("token") ?: invalid("token", "Token perangkat wajib diisi.")
        // Drops this token from every family, except the entry this user already has here. A
        // device token therefore ends up tied to one user only.
        state.families.forEach { f -> f.devices.removeIf { it.token == token && (f !== family || it.userId != user.id) } }
        val d = family.devices.firstOrNull { it.token == token }
            ?: Device(token, "android", null, user.id).also { family.devices += it }
        d.platform = body.text("platform") ?: "android"
        // Falls back to the session's device name, which lets logout later find and remove this
        // device.
        d.deviceName = body.text("device_name") ?: session?.deviceName
        obj("registered" to true, "devices" to family.devices.count { it.userId == user.id })
    }

    delete("push/devices") {
        val token = body.text("token") ?: invalid("token", "Token perangkat wajib diisi.")
        // Only the caller's own device with this token is removed. A token owned by another user
        // is left alone.
        family.devices.removeIf { it.token == token && it.userId == user.id }
        obj("registered" to false, "devices" to family.devices.count { it.userId == user.id })
    }

    post("push/test") {
        val mine = family.devices.filter { it.userId == user.id }
        // One push is queued per device, so a member with two devices gets the same test message
        // queued twice.
        mine.forEach { d ->
            state.pushes += user.id to "Notifikasi uji untuk ${user.name}"
            state.log("push (test) to ${user.username} on ${d.deviceName ?: d.token.take(12)}")
        }
        // Delivered always equals the recipient count and failed is always 0, since nothing is
        // actually sent.
        obj("recipients" to mine.size, "delivered" to mine.size, "failed" to 0)
    }
}
