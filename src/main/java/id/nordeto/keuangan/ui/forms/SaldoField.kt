/*
 * Shows an opening-balance amount input followed by its as-of date input. Edits go into the
 * caller's MutableState holders and mark the matching key as touched in the shared FieldErrors,
 * whose messages each field then displays.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.MoneyField
import java.time.LocalDate

/** Saldo awal: nominal + tanggal. */
class SaldoField(
    private val opening: MutableState<Long?>,
    private val errors: FieldErrors,
    private val openingDate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        amountModifier: Modifier,
        dateModifier: Modifier,
    ) {
        // The callback is remembered on the state and error objects, so recompositions reuse it
        // until either object changes.
        MoneyField(
            label = "Saldo awal",
            value = opening.value,
            onChange = remember(opening, errors) {
                {
                    opening.value = it
                    errors.touch("opening_balance")
                }
            },
            modifier = amountModifier,
            error = errors.of("opening_balance"),
            // 0 is a valid opening balance for an empty account.
            allowZero = true,
            required = true,
        )
        // The date text is parsed on every recomposition. It must be ISO yyyy-MM-dd, or parse
        // throws during composition.
        DateField(
            label = "Per tanggal",
            value = LocalDate.parse(openingDate.value),
            onChange = remember(openingDate, errors) {
                {
                    // LocalDate.toString writes the same ISO form that parse reads, so the stored
                    // text always parses again.
                    openingDate.value = it.toString()
                    errors.touch("opening_date")
                }
            },
            modifier = dateModifier,
            error = errors.of("opening_date"),
        )
    }
}
