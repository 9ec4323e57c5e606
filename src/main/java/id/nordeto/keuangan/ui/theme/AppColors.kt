package id.nordeto.keuangan.ui.theme

import androidx.compose.runtime.Composable

/** Akses palet tema aktif lewat `Kp.colors` dari mana pun di dalam Composable. */
object Kp {
    val colors: Palette
        /**
         * Composable getter, so it is readable only during composition, not from plain callbacks.
         */
        @Composable get() = LocalPalette.current
}
