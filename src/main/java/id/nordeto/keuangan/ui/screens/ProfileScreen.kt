/*
 * Builds the profile screen: the user's identity and contact details, links to edit the profile or
 * password, a three-line summary of what the user's permissions allow, device and app version
 * info, and a logout button that asks for confirmation first. The composable holds two flags.
 * confirmLogout shows the logout sheet. openingRole is passed to openRole so that a second tap is
 * ignored while the role request is still running. bisaDilakukan turns permission checks into the
 * summary sentences, and gabungKata joins word lists into Indonesian prose.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.BuildConfig
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.LocalReference
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Avatar
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.forms.OrgKv
import id.nordeto.keuangan.ui.forms.OrgLineCard
import id.nordeto.keuangan.ui.forms.OrgLink
import id.nordeto.keuangan.ui.forms.OrgMainButton
import id.nordeto.keuangan.ui.forms.OrgPill
import id.nordeto.keuangan.ui.forms.OrgRow
import id.nordeto.keuangan.ui.forms.OrgSectionTitle
import id.nordeto.keuangan.ui.forms.OrgSoftCard
import id.nordeto.keuangan.ui.theme.Kp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(ctx: ScreenContext) {
    val user = ctx.user
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the confirmation sheet open across activity recreation, while
    // openingRole uses plain remember and starts false again after recreation.
    val confirmLogout = rememberSaveable { mutableStateOf(false) }
    val openingRole = remember { mutableStateOf(false) }
    // Falls back from the display label to the raw role name and then to a dash; the same chain is
    // repeated for the "Peran" row.
    val roleLabel = user.roleLabel ?: user.role ?: "—"
    val canOpenRole = user.can("roles.view")
    val ref = LocalReference.current

    // The scaffold is told not to scroll because the inner Column handles its own vertical
    // scrolling.
    ScreenScaffold(title = "Profil", ctx = ctx, org = ref.organization, scrollable = false) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            // widthIn caps the content at 640dp on wide screens, and the Box centres it
            // horizontally. The padding comes after verticalScroll, so it sits inside the scrolled
            // content.
            Column(
                modifier = Modifier.widthIn(max = 640.dp).fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Avatar(user.name, size = 64.dp, me = true)
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) { Text(user.name, style = MaterialTheme.typography.headlineSmall, color = Kp.colors.ink); Text("@${user.username}", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted); OrgPill(roleLabel, Kp.colors.sunken, Kp.colors.ink) }
                }

                // orEmpty turns null into an empty string so that ifBlank shows "Belum diisi" for
                // both null and blank values.
                OrgSoftCard { OrgKv("Email", user.email.orEmpty().ifBlank { "Belum diisi" }); OrgKv("Nomor HP", user.phone.orEmpty().ifBlank { "Belum diisi" }); OrgKv("Peran", user.roleLabel ?: user.role ?: "—") }

                Column {
                    OrgSectionTitle("Akun")
                    OrgRow(icon = Icons.Outlined.Person, title = "Ubah profil", hint = "Nama, nama pengguna, email, nomor HP", onClick = { ctx.openForm(FormRequest.EditProfile) })
                    HorizontalDivider(color = Kp.colors.line)
                    OrgRow(icon = Icons.Outlined.Key, title = "Ganti kata sandi", hint = "Perangkat lain yang masuk ikut keluar", onClick = { ctx.openForm(FormRequest.ChangePassword) })
                }

                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OrgSectionTitle("Yang bisa Anda lakukan")
                    OrgLineCard {
                        // mergeDescendants makes accessibility services read each check icon and
                        // its sentence as one item; the icon has no description because the text
                        // carries the meaning.
                        bisaDilakukan(user).forEach { item -> Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.semantics(mergeDescendants = true) {}) { Icon(Icons.Outlined.Check, contentDescription = null, tint = Kp.colors.ink); Spacer(Modifier.width(10.dp)); Text(item, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink) } }
                        // The row appears only with "roles.view", and its hint shows the same
                        // resolved role label as the header pill.
                        if (canOpenRole) OrgRow(icon = Icons.Outlined.Shield, title = "Peran dan izin", hint = roleLabel, onClick = { openRole(scope, openingRole, ctx, user) })
                    }
                }

                // The version is rendered as "name (code)", for example "1.4.0 (27)".
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { OrgSectionTitle("Perangkat & aplikasi"); OrgKv("Perangkat ini", ctx.container.deviceName); OrgKv("Versi aplikasi", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})") }

                OrgMainButton(
                    label = "Keluar",
                    onClick = { confirmLogout.value = true },
                    destructive = true,
                    icon = Icons.AutoMirrored.Outlined.Logout
                )
            }
        }
    }

    if (confirmLogout.value) {
        // Dismissing the sheet, choosing "Tetap masuk" and confirming all clear the flag; on
        // confirm the flag is cleared before ctx.logout() runs.
        KpSheet("Keluar dari aplikasi?", { confirmLogout.value = false }) { Text("Sesi di perangkat ini diakhiri. Data keluarga tetap aman di server, dan pengingat ke HP ini berhenti sampai Anda masuk lagi. Untuk masuk lagi, pakai nama pengguna dan kata sandi Anda.", style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted, modifier = Modifier.padding(bottom = 12.dp)); OrgMainButton("Keluar", { confirmLogout.value = false; ctx.logout() }); OrgLink("Tetap masuk", { confirmLogout.value = false }) }
    }
}

// Buka peran milik pengguna; jika tidak ditemukan, buka daftar peran.
internal fun openRole(scope: CoroutineScope, opening: MutableState<Boolean>, ctx: ScreenContext, user: CurrentUser) {
    // The flag is set synchronously, before the coroutine starts, so a second tap that arrives
    // before the request finishes returns here without sending another request.
    if (opening.value) return
    opening.value = true
    scope.launch {
        ctx.container.repository.call { roles() }
            .onSuccess { roles ->
                val mine = roles.data.firstOrNull { it.name == user.role }
                if (mine != null) ctx.openForm(FormRequest.EditRole(mine)) else ctx.navigate(Dest.Roles)
            }
            .onFailure { ctx.notify(it.message ?: "Peran belum bisa dibuka.") }
        // Cleared after either outcome so the row can be tapped again.
        opening.value = false
    }
}

// Tiga kalimat ringkas: menu yang bisa dibuka, transaksi yang bisa dicatat, dan apa yang bisa dikelola.
internal fun bisaDilakukan(user: CurrentUser): List<String> {
    // Only destinations that declare a permission are counted; the !! below relies on this filter.
    val menu = Dest.entries.filter { it.permission != null }
    val boleh = menu.filter { user.can(it.permission!!) }
    val tidak = menu - boleh.toSet()
    // Lists whichever side is shorter. For example, with 10 gated menus and 7 allowed, tidak has
    // 3, giving "semua menu kecuali A, B, dan C". With 5 allowed, tidak has 5, so the 5 allowed
    // menus are listed instead.
    val kalimat = when {
        boleh.size == menu.size -> "Membuka semua menu aplikasi"
        boleh.isEmpty() -> "Membuka Beranda dan Profil saja"
        tidak.size <= 4 -> "Membuka semua menu kecuali ${gabungKata(tidak.map { it.label })}"
        else -> "Membuka menu ${gabungKata(boleh.map { it.label })}"
    }
    // "transactions.manage" takes precedence over "transactions.create" through else-if. For
    // example, create plus "bills.pay" yields "Mencatat transaksi dari akun yang dipegang, dan
    // membayar tagihan", with the first character capitalised after joining.
    val catat = buildList {
        if (user.can("transactions.manage")) add("mencatat transaksi dari akun mana pun")
        else if (user.can("transactions.create")) add("mencatat transaksi dari akun yang dipegang")
        if (user.can("bills.pay")) add("membayar tagihan")
        if (user.can("debts.pay")) add("membayar cicilan")
    }.let { if (it.isEmpty()) "Hanya melihat; tidak mencatat transaksi" else gabungKata(it).replaceFirstChar { c -> c.uppercase() } }

    val kelola = buildList {
        if (user.can("users.manage")) add("anggota keluarga")
        if (user.canAny("roles.create", "roles.update", "roles.delete")) add("peran")
        if (user.can("settings.manage")) add("pengaturan")
        if (user.can("subscription.manage")) add("langganan")
    }
    val finansial = buildList {
        if (user.can("accounts.manage")) add("akun")
        if (user.can("categories.manage")) add("kategori")
        if (user.can("budgets.manage")) add("anggaran")
        if (user.can("bills.manage")) add("tagihan")
        if (user.can("debts.manage")) add("hutang & piutang")
        if (user.can("projects.manage")) add("usaha & proyek")
    }
    // Administrative items win: the financial list is shown only when the user can manage none of
    // members, roles, settings or subscription.
    val ketiga = when {
        kelola.isNotEmpty() -> "Mengelola ${gabungKata(kelola)}"
        finansial.isNotEmpty() -> "Mengelola ${gabungKata(finansial)}"
        else -> "Tidak mengubah akun, anggaran, anggota keluarga, atau pengaturan"
    }
    // Always returns exactly three sentences, one per checked row on the screen.
    return listOf(kalimat, catat, ketiga)
}

/**
 * Joins the words with commas and puts "dan" before the last item, so ["a","b","c"] becomes "a, b,
 * dan c" and ["a","b"] becomes "a, dan b". An empty list yields an empty string.
 */
private fun gabungKata(items: List<String>): String = when (items.size) { 0 -> ""; 1 -> items[0]; else -> "${items.dropLast(1).joinToString(", ")}, dan ${items.last()}" }
