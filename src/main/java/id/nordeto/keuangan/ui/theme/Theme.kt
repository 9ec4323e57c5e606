/*
 * Resolves the light or dark mode and the selected theme into a `Palette`, then applies it to
 * Compose in two ways. It publishes the palette through `LocalPalette` for app-specific tokens and
 * converts it with `toScheme` into a Material `ColorScheme`. As a result, custom widgets and
 * Material components read the same colours. A side effect also keeps the system bar icons
 * readable against the chosen mode. Outside `KeuanganTheme`, `LocalPalette` falls back to
 * `LightPalette`.
 */
package id.nordeto.keuangan.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

/** Token warna disalurkan lewat CompositionLocal. */
val LocalPalette = staticCompositionLocalOf { LightPalette }

/**
 * Shared corner radii: `large` reuses the `medium` value of 16dp, and only `extraLarge` goes up to
 * 24dp.
 */
val KpShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Pemetaan Palette ke ColorScheme Material.
 */
private fun Palette.toScheme(dark: Boolean): ColorScheme {
    // The scrim alpha is 0xB3 (179/255, about 70%) in dark mode and 0x99 (153/255, 60%) in light
    // mode.
    val dim = if (dark) Color(0xB3000000) else Color(0x991A1A1F)
    // The two branches differ mainly in the surface containers. Dark mode steps from `canvas`
    // through `surface` to `sunken`, while light mode keeps every container on `surface` except
    // the highest, which uses `sunken`. `inversePrimary` borrows the accent of the opposite
    // built-in palette.
    return if (dark) darkColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentSoft,
        onPrimaryContainer = accentStrong,
        inversePrimary = LightPalette.accent,
        secondary = ink,
        onSecondary = canvas,
        secondaryContainer = sunken,
        onSecondaryContainer = ink,
        tertiary = accentStrong,
        onTertiary = onAccent,
        tertiaryContainer = accentSoft,
        onTertiaryContainer = accentStrong,
        background = canvas,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        surfaceDim = canvas,
        surfaceBright = sunken,
        surfaceContainerLowest = canvas,
        surfaceContainerLow = surface,
        surfaceContainer = sunken,
        surfaceContainerHigh = sunken,
        surfaceContainerHighest = sunken,
        onSurfaceVariant = muted,
        surfaceVariant = sunken,
        surfaceTint = surface,
        error = bad,
        onError = onBad,
        errorContainer = badSoft,
        onErrorContainer = bad,
        outline = lineStrong,
        outlineVariant = line,
        scrim = dim,
        inverseSurface = ink,
        inverseOnSurface = canvas,
    ) else lightColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentSoft,
        onPrimaryContainer = accentStrong,
        inversePrimary = DarkPalette.accent,
        secondary = ink,
        onSecondary = canvas,
        secondaryContainer = sunken,
        onSecondaryContainer = ink,
        tertiary = accentStrong,
        onTertiary = onAccent,
        tertiaryContainer = accentSoft,
        onTertiaryContainer = accentStrong,
        background = canvas,
        onBackground = ink,
        surface = surface,
        onSurface = ink,
        surfaceDim = sunken,
        surfaceBright = surface,
        surfaceContainerLowest = surface,
        surfaceContainerLow = surface,
        surfaceContainer = surface,
        surfaceContainerHigh = surface,
        surfaceContainerHighest = sunken,
        onSurfaceVariant = muted,
        surfaceVariant = sunken,
        surfaceTint = surface,
        error = bad,
        onError = onBad,
        errorContainer = badSoft,
        onErrorContainer = bad,
        outline = lineStrong,
        outlineVariant = line,
        scrim = dim,
        inverseSurface = ink,
        inverseOnSurface = canvas,
    )
}

/** Bungkus tema: palet + Material theme. Mode System mengikuti tema gelap sistem. */
@Composable
fun KeuanganTheme(
    appearance: Appearance = Appearance(),
    content: @Composable () -> Unit,
) {
    // `System` re-reads the platform dark setting on each composition, while `Light` and `Dark`
    // ignore it.
    val dark = when (appearance.mode) {
        ColorMode.System -> isSystemInDarkTheme()
        ColorMode.Light -> false
        ColorMode.Dark -> true
    }
    val theme = themeOf(appearance.themeId)
    // The dark flag also drives `toScheme` and the bar icons, so all three always agree.
    val palette = if (dark) theme.dark else theme.light

    // Ikon status/navigation bar ikuti warna terang/gelap.
    val view = LocalView.current
    // In edit mode the view's context is usually not an `Activity`, and the cast below would
    // throw.
    if (!view.isInEditMode) {
        // `SideEffect` runs after every successful composition, so the bar icons update whenever
        // `dark` changes.
        SideEffect {
            val window = (view.context as Activity).window
            val controller = WindowCompat.getInsetsController(window, view)
            // "Light" bars get dark icons, so they are turned on only in light mode, where the
            // backgrounds are pale.
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }

    // The palette is provided outside `MaterialTheme`, so `content` sees both the palette and the
    // Material scheme.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = palette.toScheme(dark),
            typography = KeuanganTypography,
            shapes = KpShapes,
            content = content,
        )
    }
}
