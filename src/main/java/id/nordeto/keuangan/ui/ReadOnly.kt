package id.nordeto.keuangan.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import id.nordeto.keuangan.ui.components.InfoPlate

/**
 * Same wording as the refusal in act() and the first sentence of ReadOnlyNote.
 */
const val READ_ONLY_HINT = "Langganan berakhir — data hanya bisa dibaca."

/** True when the organization's access window has lapsed and data may only be read. */
val LocalReadOnly: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** The standard hint plate for a read-only screen; renders nothing when writable, so
 *  call sites can place it unconditionally. */
@Composable
fun ReadOnlyNote(modifier: Modifier = Modifier) {
    // The local defaults to false, so without a provider the note never renders.
    if (!LocalReadOnly.current) return
    InfoPlate(
        "Langganan berakhir — data hanya bisa dibaca. Perpanjang di menu Langganan untuk mengubahnya lagi.",
        modifier,
        icon = Icons.Outlined.Lock,
    )
}
