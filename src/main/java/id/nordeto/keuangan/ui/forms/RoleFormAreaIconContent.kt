/*
 * Draws the expand/collapse arrow for one permission area: an up arrow when open, a down arrow
 * when closed, tinted with the theme ink colour.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.ui.theme.Kp

private class RoleFormAreaIconContent(
    private val open: Boolean,
    private val area: PermissionArea,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
            contentDescription = if (open) "Tutup ${area.label}" else "Buka ${area.label}",
            tint = Kp.colors.ink,
        )
    }
}
