/*
 * Bundles the options loader, field errors, an optional fixed target account and nine MutableState
 * holders into one no-argument callback; because the holders are kept rather than their values,
 * each call acts on the form's current state.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.ui.components.Loader

/** Forwards to the form's `again` handler. */
internal class AgainAction(
    private val fixedToAccountId: Int?,
    private val errors: FieldErrors,
    private val loader: Loader<TransactionOptions>,
    private val saved: MutableState<Saved?>,
    private val amount: MutableState<Long?>,
    private val replaceOnType: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val categoryId: MutableState<Int?>,
    private val jenis: MutableState<String>,
    private val toAccountId: MutableState<Int?>,
    private val local: MutableState<Map<String, String>>,
    private val padOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Arguments are positional: categoryId and toAccountId share a type, so swapping them would
     * still compile.
     */
    override fun invoke() = again(
        fixedToAccountId,
        errors,
        loader,
        saved,
        amount,
        replaceOnType,
        note,
        categoryId,
        jenis,
        toAccountId,
        local,
        padOpen,
    )
}
