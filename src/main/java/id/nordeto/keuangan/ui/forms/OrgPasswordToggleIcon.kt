/*
 * Draws the eye icon for a password show/hide toggle, reading the shared shown state without ever
 * changing it.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.ui.theme.Kp

@Composable
internal fun OrgPasswordToggleIcon(shown: MutableState<Boolean>) {
    // When shown is true, the icon and its description offer hiding (VisibilityOff); otherwise
    // both offer showing.
    Icon(
        imageVector = if (shown.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (shown.value) "Sembunyikan kata sandi" else "Tampilkan kata sandi",
        tint = Kp.colors.muted,
    )
}
