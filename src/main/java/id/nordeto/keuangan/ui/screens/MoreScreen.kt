/*
 * Renders the "more" menu screen, which has two modes that depend on the trimmed, lowercased
 * search text. With no text, it shows the subscription ribbon, the account card, labelled folders
 * of the destinations the user may open, the logout button and the app version. With text, it
 * shows a flat list of allowed destinations whose label, hint or extra keywords in KATA_KUNCI
 * contain that text. Each result gets a second line built from the section title and a reason
 * taken from KARENA, or from the hint if KARENA has none. Every row navigates through
 * ctx.navigate, and logout runs only after the dialog confirms it.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.BuildConfig
import id.nordeto.keuangan.R
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.LocalReference
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Avatar
import id.nordeto.keuangan.ui.components.EmptyState
import id.nordeto.keuangan.ui.components.IconBadge
import id.nordeto.keuangan.ui.components.KpDialog
import id.nordeto.keuangan.ui.components.KpField
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.KpTopBar
import id.nordeto.keuangan.ui.components.SubscriptionRibbon
import id.nordeto.keuangan.ui.components.Tone
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Overline

/** Layar menu lainnya: folder berlabel, pencarian menu, dan kartu akun. */
@Composable
fun MoreScreen(ctx: ScreenContext) {
    // Both flags use rememberSaveable, so the typed query and an open logout dialog survive
    // configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    // This normalised text drives every mode choice and match. Input of only spaces yields an
    // empty kata, so the screen stays in browse mode even though the field still holds text and
    // shows its clear button.
    val kata = query.trim().lowercase()

    Column(Modifier.fillMaxSize().background(Kp.colors.canvas)) {
        KpTopBar(Dest.More.label)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // The 720 dp cap plus the Box's TopCenter alignment centres the content on wide
            // screens. imePadding comes before verticalScroll so the last items can still scroll
            // above the keyboard.
            Column(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Akun: pita langganan + kartu profil — hanya tanpa pencarian.
                if (kata.isEmpty()) {
                    SubscriptionRibbon(true, true)
                    AccountCard(ctx)
                }

                // The search field is placed after the account card in browse mode, but it becomes
                // the first item once the user types, because the card is then removed.
                SearchField(query, { query = it })

                if (kata.isEmpty()) {
                    // Folder berlabel, hanya berisi menu yang boleh dibuka.
                    for ((judul, isi) in Dest.SECTIONS) {
                        // filter keeps the order of the section list. A section with no allowed
                        // destination is skipped whole, so no heading appears without rows beneath
                        // it.
                        val boleh = isi.filter { it in ctx.destinations }
                        if (boleh.isNotEmpty()) {
                            Column {
                                Text(
                                    judul,
                                    style = Overline,
                                    color = Kp.colors.muted,
                                )
                                // Dividers go only between rows (i > 0), never above the first or
                                // below the last.
                                boleh.forEachIndexed { i, dest ->
                                    if (i > 0) HorizontalDivider(color = Kp.colors.line)
                                    // The second line comes from keterangan, which may replace the
                                    // hint with the plan name for the subscription row.
                                    MenuRow(dest, keterangan(dest, ctx)) { ctx.navigate(dest) }
                                }
                            }
                        }
                    }

                    // Keluar: di luar folder navigasi, dengan konfirmasi.
                    KpOutlinedButton(
                        onClick = { confirmLogout = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Keluar") }

                    // Identitas app: tanpa kartu, sebaris (20 dp), warna muted.
                    Row(
                        Modifier.align(Alignment.CenterHorizontally),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BrandTile(20.dp)
                        Text(
                            "${stringResource(R.string.app_name)} · Versi ${BuildConfig.VERSION_NAME}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Kp.colors.muted,
                        )
                    }
                } else {
                    // Modus telusur: hasil datar. Selain label, cocokkan
                    // terhadap hint serta kata kunci tambahan, dan beri baris
                    // kedua keterangan yang menjelaskan *mengapa* menu muncul.
                    val hasil = Dest.SECTIONS
                        .flatMap { (judul, isi) ->
                            isi.filter { it in ctx.destinations }.map { judul to it }
                        }
                        .filter { (_, dest) ->
                            val label = dest.label.lowercase()
                            // Label and hint are lowercased here, while kata is already lowercase.
                            // The keyword strings are written in lowercase, so the match ignores
                            // case throughout.
                            val hint = dest.hint.lowercase()
                            // This is a plain substring test on any of the three sources. For
                            // example, "listrik" matches Bills only through KATA_KUNCI. A
                            // destination with no keyword entry falls back to "", which never
                            // contains the non-empty kata. A destination listed under two sections
                            // yields one result per section.
                            label.contains(kata) ||
                                hint.contains(kata) ||
                                (KATA_KUNCI[dest] ?: "").contains(kata)
                        }
                    // Shows the result count, or "Tidak ada hasil" when the list is empty.
                    Text(
                        if (hasil.isEmpty()) "Tidak ada hasil" else "${hasil.size} hasil",
                        style = MaterialTheme.typography.bodySmall,
                        color = Kp.colors.muted,
                    )
                    if (hasil.isEmpty()) {
                        EmptyState(
                            Icons.Outlined.SearchOff,
                            "Tidak ada menu yang cocok",
                            "Coba kata lain, mis. \"sandi\", \"listrik\", atau \"cicilan\".",
                        )
                    } else {
                        Column {
                            hasil.forEachIndexed { i, (judul, dest) ->
                                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                                // Map entries are tried in insertion order, and a key matches in
                                // either direction. With kata "sand", the key "sandi" contains it,
                                // so Profile gets "ganti kata sandi sendiri". With kata "reset
                                // sandi", the query contains "sandi", so Users matches that key
                                // before "reset". With no match, the hint is used with its first
                                // character lowercased, so "Atur akun" becomes "atur akun", and an
                                // empty hint stays empty.
                                val karena = KARENA[dest]?.entries
                                    ?.firstOrNull { (key, _) -> key.contains(kata) || kata.contains(key) }
                                    ?.value
                                    ?: dest.hint.let { if (it.isNotEmpty()) it[0].lowercase() + it.substring(1) else it }
                                // The " · " separator means this subtitle is never blank, so
                                // MenuRow always shows a second line in search mode.
                                MenuRow(dest, "$judul · $karena") { ctx.navigate(dest) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the scrolling column and depends only on the flag. The flag is
    // cleared before ctx.logout() runs, so the dialog closes even if logout changes the screen.
    if (confirmLogout) {
        LogoutDialog(onConfirm = { confirmLogout = false; ctx.logout() }, onDismiss = { confirmLogout = false })
    }
}

/**
 * Kartu profil: kartu `sunken` berbentuk `shapes.medium`, ketuk → Profil.
 * Baris: Avatar (48 dp) · nama (titleLarge, ellipsis,
 * maksimal dua baris) · peran (bodySmall, muted) · nama organisasi; chevron muted di kanan.
 */
@Composable
private fun AccountCard(ctx: ScreenContext) {
    // clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. padding comes last, so the padded area is part of the tap target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(Kp.colors.sunken)
            .clickable(onClickLabel = "Buka Profil") { ctx.navigate(Dest.Profile) }
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(ctx.user.name, 48.dp, true)
        // weight(1f) gives the text column all remaining width, which pushes the chevron to the
        // right edge even when the name is short.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                ctx.user.name,
                style = MaterialTheme.typography.titleLarge,
                color = Kp.colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The role line is left out entirely when roleLabel is null or blank, so "Peran "
            // never appears without a value.
            if (!ctx.user.roleLabel.isNullOrBlank()) {
                Text(
                    "Peran ${ctx.user.roleLabel}",
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                )
            }
            // The organisation name is read from the LocalReference composition local, not from
            // ctx.
            Text(
                LocalReference.current.organization,
                style = MaterialTheme.typography.labelMedium,
                color = Kp.colors.ink,
            )
        }
        // The chevron is decorative and has a null contentDescription. The row's onClickLabel
        // supplies the accessible action name.
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Kp.colors.muted,
        )
    }
}

/** Pencarian menu: maks 40 karakter, tombol hapus bila terisi, aksi keyboard Search. */
@Composable
private fun SearchField(query: String, onChange: (String) -> Unit) {
    // take(40) truncates any input longer than 40 characters, including pasted text, before it
    // reaches the state. The clear button sends "", which returns the screen to browse mode.
    KpField(
        value = query,
        onValueChange = { onChange(it.take(40)) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Cari menu") },
        singleLine = true,
        leadingIcon = {
            Icon(Icons.Outlined.Search, null, tint = Kp.colors.muted)
        },
        trailingIcon = if (query.isNotEmpty()) {
            { IconButton(onClick = { onChange("") }) { Icon(Icons.Outlined.Close, "Hapus pencarian") } }
        } else null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Kp.colors.surface,
            unfocusedContainerColor = Kp.colors.sunken,
            cursorColor = Kp.colors.accent,
            focusedBorderColor = Kp.colors.accent,
            unfocusedBorderColor = Color.Transparent,
        ),
    )
}

/** Baris menu: target ≥64 dp, ikon berbingkai netral + label + hint, chevron muted di kanan. */
@Composable
private fun MenuRow(dest: Dest, hint: String, onClick: () -> Unit) {
    // clickable is applied before heightIn and padding, so the whole row, at least 64 dp tall
    // including its vertical padding, responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(dest.icon, Tone.Neutral)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                dest.label,
                style = MaterialTheme.typography.titleMedium,
                color = Kp.colors.ink,
            )
            // A blank subtitle is not rendered, so the row shows only the label, centred beside
            // the icon.
            if (hint.isNotBlank()) {
                Text(
                    hint,
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Icon(
            Icons.AutoMirrored.Outlined.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Kp.colors.muted,
        )
    }
}

/** Keterangan baris: nama paket untuk menu Langganan bila ada, selain itu hint menu. */
private fun keterangan(dest: Dest, ctx: ScreenContext): String {
    // A null subscription and a null or blank planLabel are handled the same way: the row falls
    // back to the menu hint.
    val harga = ctx.subscription?.planLabel
    // With planLabel "Keluarga", the Subscription row shows "Paket Keluarga". Every other
    // destination always shows its own hint.
    return if (dest == Dest.Subscription && !harga.isNullOrBlank()) "Paket $harga" else dest.hint
}

/** Kata kunci tambahan untuk pencarian, selain label dan hint menu. */
private val KATA_KUNCI = mapOf(
    Dest.Accounts to "akun dompet rekening bank uang tunai kas e-wallet ewallet tabungan saldo pemegang",
    Dest.Categories to "pos kategori kelompok jenis pemasukan pengeluaran belanja gaji",
    Dest.Projects to "usaha proyek sampingan katering jualan jasa titip renovasi liburan pelanggan hasil dana",
    Dest.Bills to "tagihan listrik air pdam internet spp sekolah bpjs sewa cicilan berulang bulanan jatuh tempo bayar",
    Dest.Debts to "hutang utang piutang pinjaman cicilan angsuran kredit kpr arisan tunggakan",
    Dest.Budget to "anggaran rencana batas belanja target tabungan",
    Dest.Calendar to "kalender agenda jadwal tanggal acara servis arisan",
    Dest.Reminders to "pengingat notifikasi pemberitahuan",
    Dest.Users to "anggota keluarga pasangan suami istri anak pengguna akun undang sandi kata sandi reset atur ulang",
    Dest.Roles to "peran izin hak akses",
    Dest.Subscription to "langganan paket perpanjang bayar tagihan langganan masa coba",
    Dest.Settings to "pengaturan nama keluarga alamat pos kategori set siap pakai templat",
    Dest.Profile to "profil nama email telepon sandi kata sandi password keluar",
    Dest.Appearance to "tampilan tema gelap terang warna mode",
)

/** Penjelasan singkat *mengapa* satu menu muncul untuk kata kunci tertentu. */
private val KARENA: Map<Dest, Map<String, String>> = mapOf(
    Dest.Profile to mapOf("sandi" to "ganti kata sandi sendiri", "password" to "ganti kata sandi sendiri", "keluar" to "keluar dari akun"),
    Dest.Users to mapOf("sandi" to "atur ulang sandi anggota lain", "reset" to "atur ulang sandi anggota lain"),
)

/** Konfirmasi keluar: sesi di perangkat ini diakhiri, data keluarga tetap di server. */
@Composable
private fun LogoutDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // danger = true marks the confirm action as destructive. Dismissing through the button or
    // outside the dialog only clears the flag held by MoreScreen.
    KpDialog(
        title = "Keluar dari aplikasi?",
        text = "Sesi di perangkat ini diakhiri. Data keluarga tetap aman di server. Untuk masuk lagi, pakai nama pengguna dan kata sandi Anda.",
        confirmLabel = "Keluar",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissLabel = "Tetap masuk",
        danger = true,
    )
}
