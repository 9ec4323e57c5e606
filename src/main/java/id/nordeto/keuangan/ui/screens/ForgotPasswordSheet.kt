/*
 * Defines a private sheet that guides a password reset: a fixed numbered list of three steps, a
 * note for accounts without email, and a button that tries to open the reset page. Its only state
 * is an error note, and each tap of the button either closes the sheet through onDismiss or sets
 * that note, never both.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.openLink
import id.nordeto.keuangan.ui.webUrl
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.mainActionHeight
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/**
 * Panduan atur-ulang kata sandi. Kata sandi bukan diubah di aplikasi — alurnya lewat
 * halaman web. Tombol membuka halaman atur-ulang di peramban perangkat lewat [openLink].
 * Bila tak ada peramban, sheet tetap terbuka dan menampilkan URL-nya.
 */
@Composable
private fun ForgotPasswordSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // A null value means no error is shown; rememberSaveable keeps the message across recreation,
    // such as a rotation, so it stays visible until the next tap.
    var linkNote by rememberSaveable { mutableStateOf<String?>(null) }

    KpSheet("Lupa kata sandi?", onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Kata sandi diatur ulang lewat halaman web. Tautannya dikirim ke email akun Anda.",
                style = MaterialTheme.typography.bodyMedium,
                color = Kp.colors.muted,
            )
            // Tiga langkah.
            Column {
                // Each pair is a title and a subtitle. The zero-based index is shown as i + 1, so
                // the steps read 1, 2, 3.
                listOf(
                    "Buka halaman atur ulang" to "Terbuka di peramban HP ini.",
                    "Isi username atau email" to "Kami kirim tautan ke email akun itu.",
                    "Buat kata sandi baru" to "Lalu kembali ke aplikasi dan masuk.",
                ).forEachIndexed { i, (judul, isi) ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // This is a fixed 32dp circular badge holding the step number, set in the
                        // num style.
                        Box(
                            Modifier.size(32.dp).clip(CircleShape).background(Kp.colors.sunken),
                            contentAlignment = Alignment.Center,
                        ) { Text("${i + 1}", style = MaterialTheme.typography.titleMedium.merge(Num), color = Kp.colors.ink) }
                        // weight(1f) gives the text the width left beside the badge, so long lines
                        // wrap instead of pushing the row wider.
                        Column(Modifier.weight(1f)) {
                            Text(judul, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
                            Text(isi, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                        }
                    }
                }
            }
            // This covers accounts that cannot receive the emailed link the steps rely on.
            InfoPlate(
                "Akun tanpa email? Minta Kepala keluarga mengatur ulang kata sandi Anda dari menu Anggota keluarga.",
            )
            // The note appears only after a tap where no page could be opened, and it is drawn in
            // the bad colour.
            linkNote?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.bad) }
            // The note is assigned before it is tested, so a later successful tap clears an
            // earlier error and then closes the sheet. A failed tap only sets the message and
            // leaves the sheet open.
            KpButton(
                onClick = {
                    val url = webUrl("lupa-sandi")
                    linkNote =
                        if (!openLink(context, url)) {
                            "Tidak ada peramban di perangkat ini. Buka $url dari perangkat lain."
                        } else null
                    if (linkNote == null) onDismiss()
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = mainActionHeight),
            ) { Text("Buka halaman atur ulang") }
        }
    }
}
