/*
 * Turns the current screen configuration into an AppLayout for composables; LocalAppLayout falls
 * back to a 400×800 phone when no layout is provided.
 */
package id.nordeto.keuangan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration

/** Layout tersedia untuk baris/komponen yang ingin membedakan HP dan tablet tingkat lanjut. */
val LocalAppLayout = staticCompositionLocalOf { AppLayout(Device.Phone, 400, 800) }

@Composable
fun rememberAppLayout(): AppLayout {
    val config = LocalConfiguration.current
    return remember(config.screenWidthDp, config.screenHeightDp, config.smallestScreenWidthDp) {
        // The device is chosen by smallest width, so a 700×360 phone in landscape stays Phone; the
        // keys above rebuild the layout on rotation.
        AppLayout(
            device = if (config.smallestScreenWidthDp >= AppLayout.TABLET_MIN_SMALLEST_WIDTH) {
                Device.Tablet
            } else {
                Device.Phone
            },
            widthDp = config.screenWidthDp,
            heightDp = config.screenHeightDp,
        )
    }
}
