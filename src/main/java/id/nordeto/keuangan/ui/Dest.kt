/*
 * Lists every navigation destination with its label, icon, permission string and optional hint
 * text. TABS fixes the four bottom tabs and SECTIONS groups the remaining entries under themed
 * headings; together they place each constant exactly once. A null permission marks a destination
 * that carries no permission string, and the hint stays empty unless given.
 */
package id.nordeto.keuangan.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Savings
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/** Peta navigasi. Tab bawah hanya empat; sisanya masuk lewat tab "Lainnya". */
enum class Dest(
    val label: String,
    val icon: ImageVector,
    val permission: String?,
    val hint: String = "",
) {
    /**
     * The four tab destinations pass no hint, so their hint is the empty default.
     */
    Home("Beranda", Icons.Outlined.Home, null),
    Transactions("Transaksi", Icons.AutoMirrored.Outlined.ReceiptLong, "transactions.view"),
    Reports("Laporan", Icons.Outlined.BarChart, "reports.view"),
    /**
     * More is itself a tab with no permission string; it is the entry point to the grouped
     * SECTIONS.
     */
    More("Lainnya", Icons.Outlined.GridView, null),

    /**
     * Entries from here on appear only through SECTIONS, and each one supplies a one-line hint.
     */
    Accounts("Akun & dompet", Icons.Outlined.AccountBalanceWallet, "accounts.view", "Saldo tiap dompet dan rekening"),
    Categories("Pos & kategori", Icons.Outlined.Category, "categories.view", "Kelompok pemasukan dan pengeluaran"),
    Projects("Usaha & proyek", Icons.Outlined.Storefront, "projects.view", "Usaha sampingan dan proyek keluarga"),
    Bills("Tagihan rutin", Icons.Outlined.EventRepeat, "bills.view", "Listrik, internet, SPP yang berulang"),
    Debts("Hutang & piutang", Icons.Outlined.Handshake, "debts.view", "KPR, cicilan, dan pinjaman keluarga"),
    Budget("Anggaran", Icons.Outlined.Savings, "budgets.view", "Rencana pengeluaran tiap bulan"),
    /**
     * Calendar and Reminders share calendar.view, so one permission string covers both.
     */
    Calendar("Kalender", Icons.Outlined.CalendarToday, "calendar.view", "Agenda dan tanggal jatuh tempo"),
    Reminders("Pengingat", Icons.Outlined.Notifications, "calendar.view", "Notifikasi ke HP ini"),
    /**
     * Users, Subscription and Settings use .manage strings, while the other section entries use
     * .view.
     */
    Users("Anggota keluarga", Icons.Outlined.Groups, "users.manage", "Siapa saja yang boleh masuk"),
    Roles("Peran & izin", Icons.Outlined.VerifiedUser, "roles.view", "Yang boleh dilakukan tiap peran"),
    Subscription("Langganan", Icons.Outlined.WorkspacePremium, "subscription.manage", "Paket dan masa berlaku"),
    Settings("Pengaturan", Icons.Outlined.Settings, "settings.manage", "Nama dan alamat keluarga"),
    /**
     * Profile and Appearance are the only section entries with a null permission.
     */
    Profile("Profil", Icons.Outlined.Person, null, "Nama, kontak, dan kata sandi"),
    Appearance("Tampilan", Icons.Outlined.Palette, null, "Mode terang atau gelap");

    /**
     * A new constant must be added to TABS or SECTIONS, or it shows up in neither list.
     */
    companion object {
        /** Urutan tab bawah. */
        val TABS = listOf(Home, Transactions, Reports, More)

        /** Tujuan yang tampil di layar "Lainnya", dikelompokkan bertema. */
        val SECTIONS: List<Pair<String, List<Dest>>> = listOf(
            "Keuangan" to listOf(Accounts, Categories, Projects),
            "Kewajiban" to listOf(Bills, Debts),
            "Rencana" to listOf(Budget, Calendar, Reminders),
            "Keluarga" to listOf(Users, Roles, Subscription, Settings),
            "Akun saya" to listOf(Profile, Appearance),
        )
    }
}
