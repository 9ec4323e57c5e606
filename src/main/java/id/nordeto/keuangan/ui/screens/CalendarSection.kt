/*
 * Lays out a month calendar: a padded column holding a month bar, a date grid, a legend and a
 * divider, then the selected day's content once the loader has data. The month and the selection
 * live in two caller-owned string states, written as YearMonth and LocalDate text. The callbacks
 * here only write those strings, while the parsed month, selected date, day list and per-date map
 * arrive as separate parameters.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.Loader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun CalendarSection(
    loader: Loader<List<CalendarItem>>,
    month: YearMonth,
    monthText: MutableState<String>,
    selectedText: MutableState<String>,
    days: List<LocalDate>,
    byDate: Map<String, List<CalendarItem>>,
    selected: LocalDate,
    ctx: ScreenContext,
    items: List<CalendarItem>,
    canMark: (CalendarItem) -> Boolean,
    canPay: (CalendarItem) -> Boolean,
    toggleDone: (CalendarItem) -> Unit,
    pay: (CalendarItem) -> Unit,
    opened: MutableState<String?>
) {
    Column {
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying remember on both state objects keeps the same lambda across recompositions
            // unless a different state is passed in.
            val onMonthChange = remember(monthText, selectedText) {
                { next: YearMonth ->
                    monthText.value = next.toString()
                    // Moving to the current month selects today, and any other month selects its
                    // first day, so the selection stays inside the shown month.
                    selectedText.value = (if (next == YearMonth.now()) LocalDate.now() else next.atDay(1)).toString()
                }
            }
            val onResetMonth = remember(monthText, selectedText) {
                {
                    monthText.value = YearMonth.now().toString()
                    selectedText.value = LocalDate.now().toString()
                }
            }
            MonthBar(month, onMonthChange, onResetMonth)
            val onDateSelect = remember(selectedText) {
                { date: LocalDate -> selectedText.value = date.toString() }
            }
            // The grid is told whether the loader has no value yet.
            MonthGrid(month, days, byDate, selected, loader.value == null, onDateSelect)
            Legend()

            HorizontalDivider(color = Kp.colors.line)
        }

        AsyncContent(loader) {
            // CalendarDayContent returns a function, which is then called with the loaded value.
            CalendarDayContent(byDate, selected, ctx, items, canMark, canPay, toggleDone, pay, opened)(it)
        }
        Spacer(Modifier.height(24.dp))
    }
}
