/*
 * Draws an icon button that calls onClose and is disabled while busy; OrgPageBackIcon(back) picks
 * its icon.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun OrgPageCloseButton(onClose: () -> Unit, busy: Boolean, back: Boolean) {
    IconButton(onClick = onClose, enabled = !busy) { OrgPageBackIcon(back) }
}
