/*
 * Adapts typeDigits to a (String) -> Unit callback: the captured state and errors stay fixed, and
 * only the typed digit string varies per call.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState

internal class TypeDigitsAction(
    private val replaceOnType: MutableState<Boolean>,
    private val amount: MutableState<Long?>,
    private val local: MutableState<Map<String, String>>,
    private val errors: FieldErrors,
) : (String) -> Unit {
    override fun invoke(digit: String) = typeDigits(replaceOnType, amount, local, errors, digit)
}
