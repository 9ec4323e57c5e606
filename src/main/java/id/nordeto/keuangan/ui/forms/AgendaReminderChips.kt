/*
 * Draws one chip for each reminder option in a flow row; each click adds or removes that option's
 * minute value in the shared reminder list and reports the change to the field errors.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import id.nordeto.keuangan.ui.components.KpChip
import id.nordeto.keuangan.ui.screens.PILIHAN_PENGINGAT

@Composable
fun FlowRowScope.AgendaReminderChips(
    reminders: MutableState<List<Int>>,
    errors: FieldErrors
) {
    PILIHAN_PENGINGAT.forEach { (menit, label) ->
        val on = reminders.value.contains(menit)
        // on is a key of the remembered click handler, so the handler is rebuilt whenever the chip
        // flips.
        KpChip(
            label = label,
            selected = on,
            icon = if (on) Icons.Outlined.Check else null,
            onClick = remember(on, reminders, menit, errors) {
                {
                    if (on) {
                        reminders.value = reminders.value - menit
                        errors.touch("reminders")
                    } else if (reminders.value.size < MAKS_PENGINGAT) {
                        // At most five reminders; new ones are kept in sorted order
                        reminders.value = (reminders.value + menit).sorted()
                        errors.touch("reminders")
                    } else {
                        // When the list is already full, it stays unchanged and the reminders
                        // field gets an error instead of a touch.
                        errors.reject("reminders", "Paling banyak 5 pengingat. Lepas satu dulu.")
                    }
                }
            }
        )
    }
}
