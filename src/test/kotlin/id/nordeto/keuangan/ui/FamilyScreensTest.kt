/*
 * Drives the family screens end to end through the app's UI helpers. Each test opens one section
 * by its label, taps and types through a flow, and waits for the confirmation or validation text
 * the screen shows. Most flows first submit input the screen must refuse and check the refusal
 * message. They then correct the input and check success, so both paths run in one pass. The
 * appearance test is the only one that reads app state directly instead of screen text.
 */
package id.nordeto.keuangan.ui

import id.nordeto.keuangan.AppTest
import id.nordeto.keuangan.ui.theme.ColorMode
import org.junit.Assert.assertEquals
import org.junit.Test

/** Members, roles, profile, settings, appearance and subscription, each opened from "Lainnya". */
class FamilyScreensTest : AppTest() {

    @Test
    fun membersAddDirectlyDeactivateAndDelete() {
        // Waiting for the "(Anda)" row makes sure the member list is on screen before "Tambah" is
        // tapped.
        open("Anggota keluarga")
        waitForText("(Anda)")
        tap("Tambah")
        tap("Buat akun langsung")
        type(0, "Dinda Pratama")
        type(1, "di")
        tap("Buat akun")
        // A two-letter username is refused with the three-character minimum. Retyping the same
        // field with a longer name then lets the account be created.
        waitForText("Nama pengguna minimal 3 karakter.")
        type(1, "dinda")
        tap("Buat akun")
        waitForText("Salin data masuk")
        tap("Selesai")
        waitForText("Akun Dinda Pratama dibuat.")
        // After "Selesai" the new member's row is tapped to open its detail. The edit, deactivate
        // and delete steps all run from that one detail.
        tap("Dinda Pratama")
        waitForText("Terakhir masuk")
        tap("Ubah data")
        type(2, "081298765432")
        tap("Simpan perubahan")
        waitForText("Perubahan Dinda Pratama tersimpan.")
        tap("Nonaktifkan")
        waitForText("Dinda Pratama dinonaktifkan.")
        // "Hapus anggota" is tapped twice: the first tap opens the confirmation that names the
        // member, and the second, on that confirmation, deletes.
        tap("Hapus anggota")
        waitForText("Hapus Dinda Pratama?")
        tap("Hapus anggota")
        waitForText("Dinda Pratama dihapus.")
    }

    @Test
    fun membersInviteResendRevokeAndResetPassword() {
        open("Anggota keluarga")
        tap("Tambah")
        type(0, "sari@contoh.id")
        tap("Kirim undangan")
        waitForText("Undangan dikirim ke sari@contoh.id.")
        // The invite row is opened again before each action, because resend and revoke are each
        // reached from the row's own detail.
        tap("sari@contoh.id")
        tap("Kirim ulang")
        waitForText("Undangan dikirim ulang ke sari@contoh.id.")
        tap("sari@contoh.id")
        tap("Cabut undangan")
        waitForText("Undangan untuk sari@contoh.id dicabut.")
        tap("Budi Santoso (Anda)")
        tap("Atur ulang kata sandi")
        // Seven characters fall under the ten-character minimum the screen reports. The longer
        // password then passes and leads to a sharing step that "Selesai" closes.
        type(0, "pendek1")
        tap("Ganti kata sandi")
        waitForText("Kata sandi minimal 10 karakter.")
        type(0, "sandibaru2026")
        tap("Ganti kata sandi")
        waitForText("Kirim lewat WhatsApp")
        tap("Selesai")
        waitForText("Kata sandi Budi Santoso sudah diganti.")
    }

    @Test
    fun rolesCreateAndDelete() {
        open("Peran & izin")
        waitForText("Terlindungi")
        tap("Tambah")
        waitForText("Mulai dari nol")
        tap("Simpan peran")
        waitForText("Isi nama perannya.")
        type(0, "Anak")
        tap("Simpan peran")
        waitForText("Peran Anak dibuat.")
        tap("Anak")
        tap("Hapus peran")
        waitForText("Hapus peran Anak?")
        tap("Hapus peran")
        waitForText("Peran Anak dihapus.")
    }

    @Test
    fun profileAndPassword() {
        open("Profil")
        waitForText("Yang bisa Anda lakukan")
        tap("Ganti kata sandi")
        type(0, "rahasia-123")
        type(1, "lemah")
        type(2, "lemah")
        // substring = false picks the node whose text is exactly "Ganti kata sandi", not other
        // nodes that only contain that phrase.
        tap("Ganti kata sandi", substring = false)
        waitForText("Kata sandi minimal 10 karakter.")
        type(1, "kuatsekali2026")
        type(2, "kuatsekali2026")
        tap("Ganti kata sandi")
        waitForText("Kata sandi diganti.")
        tap("Ubah profil")
        type(0, "Budi S.")
        tap("Simpan profil")
        waitForText("Profil tersimpan.")
        tap("Peran dan izin")
        // This wait allows 10_000 ms, longer than the other waits in this test.
        waitForText("Kepala keluarga memegang semua izin", 10_000)
        tap("Tutup")
    }

    @Test
    fun settingsAndAppearance() {
        open("Pengaturan")
        tap("Ubah identitas")
        // An empty family name is refused first. The later save must show a success message built
        // from the new name.
        type(0, "")
        tap("Simpan identitas")
        waitForText("Isi nama keluarganya.")
        type(0, "Keluarga Baru")
        tap("Simpan identitas")
        waitForText("Identitas Keluarga Baru tersimpan.")
        open("Tampilan")
        tap("Gelap")
        tap("Terra")
        // Switching appearance shows no confirmation text to wait for, so the chosen mode and
        // theme id are checked on the app container's state.
        val chosen = app.container.appearance.state.value
        assertEquals(ColorMode.Dark, chosen.mode)
        assertEquals("terra", chosen.themeId)
    }

    @Test
    fun subscriptionTransferAndPortal() {
        open("Langganan")
        waitForText("Pemakaian")
        // The portal connects by itself and says so; its message must not cover the ones below.
        waitForText("Pesan paket lewat portal")
        tap("Pilih paket")
        waitForText("Lama langganan")
        // substring = true lets the tap match a button whose text goes on past "Buat tagihan".
        tap("Buat tagihan", substring = true)
        waitForText("Jumlah yang ditransfer")
        tap("Batalkan tagihan")
        // The trailing space keeps this wait from matching the bare "Batalkan tagihan" label
        // tapped just before. The second tap then confirms.
        waitForText("Batalkan tagihan ")
        tap("Batalkan tagihan")
        waitForText("dibatalkan.")
        waitForText("Pesan paket lewat portal")
        tap("Pesan paket lewat portal")
        // Ordering asks for a payment method. Picking the virtual account and paying shows its
        // number, and the status check must report the payment as not yet received within 15_000
        // ms.
        tap("Pesan")
        waitForText("Cara bayar")
        tap("BCA Virtual Account")
        tap("Bayar")
        waitForText("Nomor virtual account")
        tap("Periksa status pembayaran")
        waitForText("Pembayarannya belum kami terima", 15_000)
        // The open bill is cancelled through the same two-tap confirmation as the transfer bill
        // above.
        tap("Batalkan tagihan")
        waitForText("Batalkan tagihan ")
        tap("Batalkan tagihan")
        waitForText("Tagihan langganan dibatalkan.")
    }
}
