/*
 * Helpers and stateless Compose pieces for a monthly calendar screen: a per-occurrence key for
 * calendar items, the dates that fill a Monday-first month grid, an Indonesian summary of item
 * counts, a relative-day label, a month navigation bar and a legend. MonthBar only computes the
 * neighbouring YearMonth and passes it to onChange, so the caller owns and stores the current
 * month.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.KpChip
import id.nordeto.keuangan.ui.namaBulan
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

/**
 * Joining id and date gives each repeat of one item on a different day its own key.
 */
internal fun CalendarItem.occurrenceKey(): String = "$id@$date"

// hari-hari grid bulan, mulai Senin pada minggu pertama sampai minggu yang memuat akhir bulan
internal fun gridDays(month: YearMonth): List<LocalDate> {
    val first = month.atDay(1)
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so stepping back value minus 1 days
    // lands on the Monday at or before the 1st; a 1st falling on Wednesday steps back two days.
    val start = first.minusDays((first.dayOfWeek.value - 1).toLong())
    // Integer division counts whole weeks, and adding 1 includes the week holding the last day; if
    // the month end is 30 days after start, 30 / 7 = 4, plus 1 gives 5 weeks.
    val weeks = (ChronoUnit.DAYS.between(start, month.atEndOfMonth()) / 7 + 1).toInt()
    return (0 until weeks * 7).map { start.plusDays(it.toLong()) }
}

/**
 * Zero counts are dropped, so two bills and one agenda item give "2 tagihan, 1 agenda", and an
 * empty list gives "". The agenda count reads isAgenda apart from kind, so one item can count
 * twice.
 */
internal fun hitung(items: List<CalendarItem>): String = listOfNotNull(
    items.count { it.kind == "bill" }.takeIf { it > 0 }?.let { "$it tagihan" },
    items.count { it.kind == "debt" }.takeIf { it > 0 }?.let { "$it cicilan" },
    items.count { it.isAgenda }.takeIf { it > 0 }?.let { "$it agenda" },
).joinToString(", ")

internal fun relatif(date: LocalDate): String {
    // Uses the system clock in the default time zone; a positive result means the date lies ahead.
    val hari = ChronoUnit.DAYS.between(LocalDate.now(), date)
    return when {
        hari == 0L -> "Hari ini"
        hari == 1L -> "Besok"
        hari == -1L -> "Kemarin"
        // Five days ahead gives "5 hari lagi"; past dates are negated, so three days back gives "3
        // hari lagi" becoming "3 hari lalu".
        hari > 0L -> "$hari hari lagi"
        else -> "${-hari} hari lalu"
    }
}

@Composable
internal fun MonthBar(month: YearMonth, onChange: (YearMonth) -> Unit, onToday: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // minusMonths rolls across the year boundary, so January moves to December of the previous
        // year.
        IconButton(onClick = { onChange(month.minusMonths(1)) }, modifier = Modifier.size(44.dp)) {
            Icon(Icons.Filled.KeyboardArrowLeft, contentDescription = null)
        }
        Text(
            namaBulan(month),
            modifier = Modifier.weight(1f),
            color = Kp.colors.ink,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = MaterialTheme.typography.titleLarge
        )
        IconButton(onClick = { onChange(month.plusMonths(1)) }, modifier = Modifier.size(44.dp)) {
            Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null)
        }
        Spacer(Modifier.width(8.dp))
        // The chip is never shown selected; jumping to today is left to onToday.
        KpChip("Hari ini", onToday, selected = false)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun Legend() {
    // FlowRow wraps the labels onto extra lines when the width runs out.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text("Tagihan", style = MaterialTheme.typography.labelSmall)
        Text("Cicilan", style = MaterialTheme.typography.labelSmall)
        Text("Agenda", style = MaterialTheme.typography.labelSmall)
    }
}
