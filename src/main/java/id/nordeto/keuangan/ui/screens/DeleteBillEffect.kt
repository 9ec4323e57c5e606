/*
 * Runs the bill deletion through the repository and reacts to its result. On success it closes the
 * sheet, if a close callback was given, and then reports completion. On failure it shows an error
 * message.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.ui.ScreenContext

import kotlinx.coroutines.CoroutineScope

/** Removes the bill, closes the sheet, and reports the result. */
internal class DeleteBillEffect(
    private val context: ScreenContext,
    private val bill: Bill,
    private val close: (() -> Unit)?,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        context.container.repository.call(DeleteBillAction(bill)::invoke)
            .onSuccess {
                // When close is null, only the done message follows.
                close?.invoke()
                context.done("Tagihan ${bill.name} dihapus.")
            }
            .onFailure { error ->
                context.notify(error.message ?: "Tagihan gagal dihapus.")
            }
    }
}
