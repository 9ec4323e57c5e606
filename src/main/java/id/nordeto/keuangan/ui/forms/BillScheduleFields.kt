/*
 * Renders a bill's schedule inputs, an interval picker and a first-due-date picker, both bound to
 * state the caller owns. Each pick writes its MutableState, then calls errors.touch with the key
 * that errors.of reads for that field's message. The two keys must match between those calls.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.hariIni

import java.time.LocalDate

internal class BillScheduleFields(
    private val everyMonths: MutableState<Int>,
    private val startsText: MutableState<String>,
    private val errors: FieldErrors,
) {
    @Composable
    operator fun invoke(oftenModifier: Modifier, dateModifier: Modifier) {
        OptionField(
            label = "Seberapa sering",
            options = INTERVAL_OPTIONS,
            selected = everyMonths.value,
            onSelect = remember(everyMonths, errors) {
                { months: Int ->
                    everyMonths.value = months
                    errors.touch("every_months")
                }
            },
            modifier = oftenModifier,
            error = errors.of("every_months"),
        )
        // startsText must hold an ISO yyyy-MM-dd string, because LocalDate.parse throws otherwise
        // and date.toString() writes that form back. No earliest date is set, and the latest is
        // one year after hariIni().
        DateField(
            label = "Jatuh tempo pertama",
            value = LocalDate.parse(startsText.value),
            onChange = remember(startsText, errors) {
                { date: LocalDate ->
                    startsText.value = date.toString()
                    errors.touch("starts_on")
                }
            },
            modifier = dateModifier,
            min = null,
            max = hariIni().plusYears(1),
            error = errors.of("starts_on"),
        )
    }
}
