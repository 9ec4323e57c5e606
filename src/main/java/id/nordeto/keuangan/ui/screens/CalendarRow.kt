/*
 * Renders a calendar screen's day header and its per-item rows. DayHeader prints the date in the
 * `indonesia` locale over a muted line built from relatif and hitung. CalendarRow sends each
 * CalendarItem to one of three row composables, chosen by isAgenda and then settled, and turns
 * unsettled non-agenda items into a DueItem for DueRow.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.data.DueItem
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Full weekday, unpadded day, short month and four-digit year, shared by every header.
 */
private val hariTanggal = DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", indonesia)

// Day title with a muted line of the relative day and the item count, skipping empty parts.
@Composable
internal fun DayHeader(date: LocalDate, items: List<CalendarItem>) {
    Column(
        Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            date.format(hariTanggal),
            color = Kp.colors.ink,
            style = MaterialTheme.typography.titleLarge,
        )
        // Empty parts are dropped before joining, so there is no stray separator: two parts give
        // "A · B", and one part gives just that part.
        Text(
            listOf(relatif(date), hitung(items)).filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
            color = Kp.colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Agenda items, open dues and settled items each get their own row.
@Composable
internal fun CalendarRow(
    item: CalendarItem,
    showDate: Boolean,
    canMark: Boolean,
    canPay: Boolean,
    onToggle: () -> Unit,
    onPay: () -> Unit,
    onOpen: () -> Unit,
) {
    // isAgenda is checked first, so agenda items use AgendaRow even when settled.
    if (item.isAgenda) {
        AgendaRow(item, showDate, canMark, onToggle, onOpen)
    } else if (!item.settled) {
        // The Box makes the whole row open the item, while the pay action inside DueRow calls
        // onPay.
        Box(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
            // Bills always get the fixed subtitle and ignore item.subtitle; other kinds fall back
            // to "Cicilan" when the subtitle is null. A null direction becomes "out".
            DueRow(
                DueItem(
                    item.kind,
                    item.id,
                    item.title,
                    if (item.kind == "bill") "Tagihan rutin" else item.subtitle ?: "Cicilan",
                    item.direction ?: "out",
                    item.date,
                    item.amount,
                    item.overdue,
                    item.installment,
                ),
                canPay,
                onPay,
                false,
            )
        }
    } else {
        // Settled non-agenda items only open on tap, so canMark, canPay, onToggle and onPay go
        // unused here.
        SettledRow(item, onOpen)
    }
}
