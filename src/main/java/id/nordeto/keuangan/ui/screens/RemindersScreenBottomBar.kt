/*
 * Draws the full-width save button for the reminders screen, at least mainActionHeight tall, which
 * calls save when pressed. The caller owns the saving state, and while it is true a small spinner
 * appears before the label.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.mainActionHeight
import id.nordeto.keuangan.ui.theme.Kp

@Composable
internal fun ColumnScope.remindersScreenBottomBar(screenContext: ScreenContext, save: () -> Unit, saving: MutableState<Boolean>) {
    // A read-only screen context keeps the button disabled even when saving is false, so both must
    // allow it.
    val enabled = !saving.value && !screenContext.readOnly
    val modifier = Modifier.fillMaxWidth().heightIn(min = mainActionHeight)
    KpButton(save, modifier, enabled) {
        if (saving.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Kp.colors.onAccent,
                strokeWidth = 2.dp,
            )
            // The 8dp gap between spinner and label is added only while saving.
            Spacer(Modifier.width(8.dp))
        }
        Text("Simpan pengingat")
    }
}
