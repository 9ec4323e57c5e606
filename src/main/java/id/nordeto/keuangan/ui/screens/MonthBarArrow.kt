package id.nordeto.keuangan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import id.nordeto.keuangan.ui.theme.Kp

/**
 * The same right arrow is drawn whatever the value of enabled, and the description never changes.
 * Only the tint marks a disabled arrow. The auto-mirrored icon flips in right-to-left layouts.
 */
@Composable
internal fun MonthBarArrow(enabled: Boolean) {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
        contentDescription = "Bulan berikutnya",
        tint = if (enabled) Kp.colors.ink else Kp.colors.lineStrong,
    )
}
