package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Overline

// The BrandPanel screen section lays out the brand mark, the headline texts, a divider
// and the three feature columns.
@Composable
fun BrandPanel(modifier: Modifier) {
    val l = LocalAppLayout.current
    // The headline shrinks when 45% of the layout width is under 460 dp; for example, a width of
    // 1000 gives 450, so the text is narrow, while 1100 gives 495, so it is not.
    val narrow = l.widthDp * 0.45f < 460
    // The background is applied before systemBarsPadding, so the rail color fills behind the
    // system bars. The 40 dp padding is added inside that inset.
    Column(
        modifier = modifier
            .background(Kp.colors.rail)
            .systemBarsPadding()
            .padding(40.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // SpaceBetween pins this mark to the top and the feature block to the bottom, and the
        // headline group sits between them.
        BrandMark(onDark = true)
        // The texts are grouped so SpaceBetween treats them as one middle item; their gaps come
        // only from the fixed spacers.
        Column {
            Text(
                "KEUANGAN KELUARGA",
                style = Overline,
                color = Kp.colors.railMuted,
            )
            Spacer(Modifier.height(12.dp))
            // The explicit fontSize and lineHeight override the values from the headlineMedium
            // style.
            Text(
                "Uang keluarga tercatat rapi dan bisa dilihat bersama.",
                style = MaterialTheme.typography.headlineMedium,
                color = Kp.colors.railInk,
                // Kecilkan headline & line-height di jendela sempit.
                fontSize = if (narrow) 24.sp else 30.sp,
                lineHeight = if (narrow) 31.sp else 36.sp,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Catat pemasukan dan pengeluaran bersama pasangan dan anak, " +
                    "bayar tagihan dan cicilan tepat waktu, lalu lihat ke mana uang dipakai.",
                style = MaterialTheme.typography.bodyLarge,
                color = Kp.colors.railMuted,
            )
        }
        // Grouping the divider with the features keeps them together as the bottom item.
        Column {
            HorizontalDivider(color = Kp.colors.railActive)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                // Each pair is destructured into a title and a body. weight(1f) splits the row's
                // width equally among the three columns after the 20 dp gaps, so long bodies wrap
                // instead of widening their column.
                listOf(
                    "Dompet" to "Saldo tiap akun selalu cocok.",
                    "Jatuh tempo" to "Tagihan & cicilan tidak terlewat.",
                    "Laporan" to "Ringkasan tiap bulan.",
                ).forEach { (title, body) ->
                    Column(modifier = Modifier.weight(1f)) {
                        Text(title, style = MaterialTheme.typography.titleSmall, color = Kp.colors.railInk)
                        Text(body, style = MaterialTheme.typography.bodySmall, color = Kp.colors.railMuted)
                    }
                }
            }
        }
    }
}
