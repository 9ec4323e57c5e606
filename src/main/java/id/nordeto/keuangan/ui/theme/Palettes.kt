/*
 * Defines the two fixed colour sets the app themes are built from, one light and one dark, plus a
 * lookup for group colours. `groupColor` maps a one-based slot to an entry of `series`, so slot 3
 * gives `series[2]`. A null slot, or one outside 1..`GROUP_COLORS` such as 0 or 6, falls back to
 * `seriesRest`. `Theme.kt` uses `LightPalette` as the default for `LocalPalette`, and reads each
 * palette's accent for the other scheme's inverse primary.
 */
package id.nordeto.keuangan.ui.theme

import androidx.compose.ui.graphics.Color

/** Banyak slot warna grup (bukan jumlah grup). */
const val GROUP_COLORS = 5

/**
 * Every argument is positional and nearly all are `Color`, so the order must match the `Palette`
 * constructor's parameter order exactly. A swapped pair still compiles but gives those two colours
 * each other's roles.
 */
val LightPalette = Palette(
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFEDF1F0),
    Color(0xFFDDE4E3),
    Color(0xFFC7D1D0),
    Color(0xFF1A1A1F),
    Color(0xFF5E5C61),
    Color(0xFF6E6C71),
    Color(0xFF0F6E73),
    Color(0xFF0A5458),
    Color(0xFFDCEEED),
    Color(0xFFFFFFFF),
    Color(0xFF0A5458),
    Color(0xFF256B42),
    Color(0xFFE2F0E7),
    Color(0xFF0A5458),
    Color(0xFFDCEEED),
    Color(0xFFB42318),
    Color(0xFFFBE9E7),
    Color(0xFF1A1A1F),
    Color(0xFFEDF1F0),
    Color(0xFF1A1A1F),
    Color(0xFF36363D),
    Color(0xFFFFFFFF),
    Color(0xFFBDB8B0),
    listOf(
        Color(0xFF2C4A86), Color(0xFF1A8C96), Color(0xFFAD7A10),
        Color(0xFF6B3F6E), Color(0xFFC4476F), Color(0xFF4B7F2A),
    ),
    Color(0xFF7D7A7F),
    Color(0xFF1A1A1F),
    Color(0xFFFFFFFF),
    Color(0xFFBDB8B0),
    Color(0xFF36363D),
    Color(0xFFFFFFFF),
    Color(0xFFE5674F),
)
/**
 * Uses the same argument order and shape as `LightPalette`. The group list must keep at least
 * `GROUP_COLORS` entries, because `groupColor` indexes up to `GROUP_COLORS - 1` without a bounds
 * check.
 */
val DarkPalette = Palette(
    Color(0xFF121414),
    Color(0xFF121414),
    Color(0xFF1F2323),
    Color(0xFF2C3131),
    Color(0xFF4A4F4F),
    Color(0xFFECEEEE),
    Color(0xFFA9ADAD),
    Color(0xFF8E9292),
    Color(0xFF5BBCC0),
    Color(0xFF9AD9DB),
    Color(0xFF183031),
    Color(0xFF0B1A1B),
    Color(0xFF9AD9DB),
    Color(0xFF7CCB98),
    Color(0xFF1A2E22),
    Color(0xFF9AD9DB),
    Color(0xFF183031),
    Color(0xFFF28B7D),
    Color(0xFF3A1B17),
    Color(0xFFECEEEE),
    Color(0xFF1F2323),
    Color(0xFF1F2323),
    Color(0xFF2C3131),
    Color(0xFFECEEEE),
    Color(0xFFA9ADAD),
    listOf(
        Color(0xFF7C9BE0), Color(0xFF4FBAC4), Color(0xFFD9A441),
        Color(0xFFB58AB8), Color(0xFFE57E9F), Color(0xFF6BBF6B),
    ),
    Color(0xFF9A979C),
    Color(0xFF262A2A),
    Color(0xFFFFFFFF),
    Color(0xFFB4B8B8),
    Color(0xFF3D4242),
    Color(0xFF2A0B07),
    Color(0xFFF28B7D),
)

/**
 * Warna grup menurut slot (mulai dari 1). Slot null atau di luar
 * 1..GROUP_COLORS memakai seriesRest.
 */
fun Palette.groupColor(slot: Int?): Color =
    slot?.takeIf { it in 1..GROUP_COLORS }?.let { series[it - 1] } ?: seriesRest
