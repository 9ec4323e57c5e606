/*
 * Placeholders for loading, failed and empty content. LoadingBox and ErrorBox share the stateBox
 * sizing: full width, full height when fill is true, and always at least a minimum height, so each
 * can stand in for a whole screen or for one slot in a scrolling list. ErrorBox keeps no state;
 * its button just calls onRetry. EmptyState uses only fixed padding and takes the height of its
 * content.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.theme.Kp

/**
 * Wadah keadaan muat/gagal: [fill] mengisi tinggi yang tersedia, selain itu setinggi [height].
 * Dalam wadah yang tingginya tak terbatas (daftar bergulir) tinggi minimumnya tetap [height].
 */
private fun Modifier.stateBox(fill: Boolean, height: Dp): Modifier =
    fillMaxWidth().then(if (fill) Modifier.fillMaxHeight() else Modifier).heightIn(min = height)

/** Indikator memuat di tengah wadah. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier, fill: Boolean = true, height: Dp = 160.dp) {
    // For example, fill = false with the default 160dp gives a full-width box at least 160dp tall
    // with the spinner in its center.
    Box(modifier.stateBox(fill, height), contentAlignment = Alignment.Center) {
        // A 28dp spinner with a 3dp stroke in the accent color.
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp, color = Kp.colors.accent)
    }
}

/** Pesan gagal memuat dengan tombol "Coba lagi". */
@Composable
fun ErrorBox(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    fill: Boolean = true,
) {
    // The minimum height is fixed at 160dp here and cannot be changed; the 16dp padding is applied
    // after stateBox, so it sits inside that minimum.
    Box(modifier.stateBox(fill, 160.dp).padding(16.dp), contentAlignment = Alignment.Center) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(28.dp), tint = Kp.colors.bad)
            // The message is centered under the icon, so a long message wraps into centered lines.
            Text(message, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink, textAlign = TextAlign.Center)
            // compact = true gives the 40dp minimum height and the tighter padding.
            KpOutlinedButton(onClick = onRetry, compact = true) { Text("Coba lagi") }
        }
    }
}

/** Keadaan kosong: ikon dalam kotak lembut, judul, dan teks penjelas opsional. */
@Composable
fun EmptyState(icon: ImageVector, title: String, text: String? = null) {
    // There is no height rule here, unlike the loading and error boxes; the height comes from the
    // content plus 32dp top and bottom.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The neutral tone puts an ink icon on the sunken 40dp badge.
        IconBadge(icon, Tone.Neutral)
        Text(title, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink, textAlign = TextAlign.Center)
        // A null text shows only the icon and the title; the explanation is muted so it reads
        // below the title.
        text?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted, textAlign = TextAlign.Center)
        }
    }
}
