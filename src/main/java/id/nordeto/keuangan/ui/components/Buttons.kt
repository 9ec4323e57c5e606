package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.KpShapes

/**
 * Tombol-tombol app: [KpButton] (aksi utama, isi accent), [KpOutlinedButton] (aksi kedua,
 * bergaris) dan [KpTextButton] (tautan). Semua memakai [controlShape].
 */

/** Bentuk kontrol: tombol, segmented, kartu pesan, pita langganan. */
val controlShape: Shape = KpShapes.small

/** Tinggi minimum aksi utama satu layar (Masuk, Simpan, Daftar). */
val mainActionHeight = 52.dp

/** Tinggi minimum kontrol ringkas: aksi di pita, tombol kecil. */
val compactControlHeight = 40.dp

/** Tinggi minimum tombol biasa. */
private val buttonHeight = 48.dp

private val buttonPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp)
private val compactPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)

/** Warna tombol utama: accent; saat nonaktif redup di atas sunken. */
@Composable
private fun kpButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = Kp.colors.accent,
    contentColor = Kp.colors.onAccent,
    disabledContainerColor = Kp.colors.sunken,
    disabledContentColor = Kp.colors.faint,
)

/** Warna tombol untuk aksi yang menghapus/merusak (isi `bad`). */
@Composable
fun kpDangerButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = Kp.colors.bad,
    contentColor = Kp.colors.onBad,
    disabledContainerColor = Kp.colors.sunken,
    disabledContentColor = Kp.colors.faint,
)

/** Tombol aksi utama. [small] = versi ringkas untuk kepala layar. */
@Composable
fun KpButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    small: Boolean = false,
    colors: ButtonColors = kpButtonColors(),
    contentPadding: PaddingValues = if (small) compactPadding else buttonPadding,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (small) compactControlHeight else buttonHeight),
        enabled = enabled,
        shape = controlShape,
        colors = colors,
        contentPadding = contentPadding,
        content = content,
    )
}

/** Tombol aksi kedua: garis lineStrong, teks ink. [compact] = versi ringkas. */
@Composable
fun KpOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
    contentPadding: PaddingValues = if (compact) compactPadding else buttonPadding,
    content: @Composable RowScope.() -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (compact) compactControlHeight else buttonHeight),
        enabled = enabled,
        shape = controlShape,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Kp.colors.surface,
            contentColor = Kp.colors.ink,
            disabledContentColor = Kp.colors.faint,
        ),
        border = BorderStroke(1.dp, if (enabled) Kp.colors.lineStrong else Kp.colors.line),
        contentPadding = contentPadding,
        content = content,
    )
}

/** Tombol teks berwarna accent, untuk aksi ringan di dalam kartu atau dialog. */
@Composable
fun KpTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = controlShape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = Kp.colors.accent,
            disabledContentColor = Kp.colors.faint,
        ),
        contentPadding = contentPadding,
        content = content,
    )
}
