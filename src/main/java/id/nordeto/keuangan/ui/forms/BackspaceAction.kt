/*
 * Packs the amount input state and field errors into a no-argument callback that hands them to
 * backspace on each press.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState

internal class BackspaceAction(
    private val replaceOnType: MutableState<Boolean>,
    private val amount: MutableState<Long?>,
    private val local: MutableState<Map<String, String>>,
    private val errors: FieldErrors,
) : () -> Unit {
    override fun invoke() = backspace(replaceOnType, amount, local, errors)
}
