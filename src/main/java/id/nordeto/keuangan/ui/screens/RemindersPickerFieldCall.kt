/*
 * Wraps one call to the reminders picker field in a (Composer, Int) function object, so the same
 * arguments can be passed again to invokeRemindersPickerField on each later invoke.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composer

class RemindersPickerFieldCall(
    val label: String,
    val value: String,
    val enabled: Boolean,
    val index: Int,
    val supportingText: String,
    val onValueChange: (String) -> Unit,
    val onClick: () -> Unit,
    val onSelect: (String) -> Unit,
    val changed: Int,
) : (Composer, Int) -> Any? {

    /**
     * Argument order must match invokeRemindersPickerField's parameter list exactly.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? {
        // The stored changed value is forwarded next to the changedFlags given to each invoke.
        return invokeRemindersPickerField(label, value, enabled, index, supportingText, onValueChange, onClick, onSelect, changed, composer, changedFlags)
    }
}
