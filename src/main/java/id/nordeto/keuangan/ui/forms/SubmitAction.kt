/*
 * Gathers everything submit needs into one no-argument callback: the loaded options, field errors,
 * a coroutine scope, the app container, an idempotency key, a change callback, a label and
 * thirteen state holders for the form fields, busy flag, save count and last result. The key is a
 * fixed field, so every call passes the same key object.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.ui.components.IdempotencyKey

import kotlinx.coroutines.CoroutineScope

/** Forwards to the form's `submit` handler. */
internal class SubmitAction(
    private val options: TransactionOptions,
    private val errors: FieldErrors,
    private val scope: CoroutineScope,
    private val amount: MutableState<Long?>,
    private val jenis: MutableState<String>,
    private val categoryId: MutableState<Int?>,
    private val accountId: MutableState<Int?>,
    private val toAccountId: MutableState<Int?>,
    private val local: MutableState<Map<String, String>>,
    private val padOpen: MutableState<Boolean>,
    private val dateText: MutableState<String>,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val container: AppContainer,
    private val key: IdempotencyKey,
    private val changed: () -> Unit,
    private val label: String,
    private val savedCount: MutableIntState,
    private val lastMessage: MutableState<String?>,
    private val saved: MutableState<Saved?>,
) : () -> Unit {
    /**
     * Arguments are positional; accountId, toAccountId and categoryId are all MutableState<Int?>,
     * and jenis, dateText and note all MutableState<String>, so a swap would still compile.
     */
    override fun invoke() = submit(
        options,
        errors,
        scope,
        amount,
        jenis,
        categoryId,
        accountId,
        toAccountId,
        local,
        padOpen,
        dateText,
        note,
        busy,
        container,
        key,
        changed,
        label,
        savedCount,
        lastMessage,
        saved,
    )
}
