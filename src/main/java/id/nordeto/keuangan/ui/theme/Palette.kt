package id.nordeto.keuangan.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The complete set of colour roles for one theme. Screens read colours by role; a theme is
 * *just* a [Palette], so every role is defined in every theme.
 */
data class Palette(
    // canvas + surfaces
    val canvas: Color,
    val surface: Color,
    val sunken: Color,
    val line: Color,
    val lineStrong: Color,

    // ink
    val ink: Color,
    val muted: Color,
    val faint: Color,

    // brand
    val accent: Color,
    val accentStrong: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val brass: Color,

    // semantic
    val good: Color,
    val goodSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val bad: Color,
    val badSoft: Color,
    val info: Color,
    val infoSoft: Color,

    // rail
    val rail: Color,
    val railActive: Color,
    val railInk: Color,
    val railMuted: Color,

    // chart
    val series: List<Color>,
    val seriesRest: Color,

    // hero — the "big number" panel. Every theme carries its own.
    val hero: Color = Color(0xFF1A1A1F),
    val onHero: Color = Color(0xFFFFFFFF),
    /** Secondary text on the hero. */
    val onHeroMuted: Color = Color(0xFFBDB8B0),
    /** The hairline that splits the hero. */
    val heroLine: Color = Color(0xFF36363D),

    // on-accent ink for the *danger* button, kept in its own slot so its label is decided here
    // rather than by whatever the canvas happens to be in this theme.
    val onBad: Color = Color(0xFFFFFFFF),
    /** `bad` as drawn *on the hero*. */
    val badOnHero: Color = Color(0xFFE5674F),
)
