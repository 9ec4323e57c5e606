/*
 * Supplies the calendar header's trailing actions: a reminders button that navigates to
 * Dest.Reminders and, unless the context is read-only, an add pill.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.ScreenContext

internal class CalendarScreenHeaderActions(
    private val ctx: ScreenContext,
    private val startAdd: (String) -> Unit,
    private val selectedText: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        IconButton(onClick = { ctx.navigate(Dest.Reminders) }) {
            Icon(Icons.Outlined.Notifications, contentDescription = null)
        }
        if (!ctx.readOnly) {
            // selectedText is read inside the click lambda, so the add form starts from the text
            // selected at tap time rather than at composition.
            KwHeaderPill("Tambah", { startAdd(selectedText.value) }, true)
        }
    }
}
