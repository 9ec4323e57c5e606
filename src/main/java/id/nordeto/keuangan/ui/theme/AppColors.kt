package id.nordeto.keuangan.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.luminance

/** Akses palet tema aktif lewat `Kp.colors` dari mana pun di dalam Composable. */
object Kp {
    val colors: Palette
        /**
         * Composable getter, so it is readable only during composition, not from plain callbacks.
         */
        @Composable get() = LocalPalette.current

    /** True when the active palette is a dark one (its canvas is dark). */
    val isDark: Boolean
        @Composable get() = LocalPalette.current.canvas.luminance() < 0.5f
}
