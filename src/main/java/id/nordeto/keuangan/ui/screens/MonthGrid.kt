/*
 * Draws a month calendar as rows of seven day cells, under a header of weekday labels, and reports
 * taps through onSelect. Each cell looks up its items in byDate by the date's ISO string. It
 * builds one spoken description from the date, today, a count summary and overdue items. It then
 * draws a round date pill, plus either item titles on tablets or a row of marks on phones. The
 * caller owns the selected date and the loading flag, so a tap only changes the highlight once the
 * caller passes a new selected value back.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Expects days to be a run of dates split into weeks of seven, aligned with the HARI header. The
 * first element must fall on the weekday of the first label. A count that is not a multiple of
 * seven leaves a short last row whose cells widen, because every cell takes an equal weight.
 */
@Composable
internal fun MonthGrid(
    month: YearMonth,
    days: List<LocalDate>,
    byDate: Map<String, List<CalendarItem>>,
    selected: LocalDate,
    loading: Boolean,
    onSelect: (LocalDate) -> Unit,
) {
    val layout = LocalAppLayout.current
    // Taller tablet cells leave room for two title rows plus the overflow line under the 32dp
    // pill.
    val cellHeight = if (layout.isTablet) 88.dp else 58.dp
    // Read on every recomposition using the system default zone, so the today ring moves only when
    // the grid recomposes after midnight.
    val today = LocalDate.now()
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(28.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each label takes the same weight as a day cell below it, so header columns line up
            // with the grid columns.
            HARI.forEach { h ->
                Text(
                    h, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // A divider goes only between weeks, so a month of five weeks gets four dividers.
        days.chunked(7).forEachIndexed { i, week ->
            if (i > 0) HorizontalDivider(color = Kp.colors.line)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                week.forEach { day ->
                    val items = byDate[day.toString()] ?: emptyList()
                    // Days from the neighbouring months that fill the first and last weeks are
                    // drawn faint and never show items.
                    val inMonth = YearMonth.from(day) == month
                    val isSelected = day == selected
                    val isToday = day == today

                    // TalkBack per sel: tanggal + keterangan + jumlah + lewat jatuh tempo,
                    // sehingga seluruh kalender bisa ditelusuri tanpa kehilangan konteks.
                    val spoken = buildList {
                        // Formatted with hariLisan, so the fifth of a month is read as the full
                        // weekday name, then 5, then the full month name.
                        add(day.format(hariLisan))
                        if (isToday) add("hari ini")
                        // The summary from hitung is added only when it is non-empty, so the
                        // description never holds an empty part between commas.
                        hitung(items).takeIf { it.isNotEmpty() }?.let { add(it) }
                        val lewat = items.count { it.overdue }
                        // Example: two overdue items out of three give the part "2 lewat jatuh
                        // tempo". This is counted even while loading or outside the month, when no
                        // marks are drawn.
                        if (lewat > 0) add("$lewat lewat jatuh tempo")
                    }.joinToString(", ")

                    Column(
                        Modifier
                            .weight(1f)
                            .height(cellHeight)
                            .clickable { onSelect(day) }
                            .semantics(mergeDescendants = true) {
                                // Merging descendants lets this one description replace the
                                // separate date and title texts for TalkBack.
                                contentDescription = spoken
                                // Exposes the selection as a state, so a screen reader can
                                // announce it apart from the description.
                                this.selected = isSelected
                            }
                            .padding(start = 2.dp, end = 2.dp, top = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Tanggal dalam "pil" bulat. Yang dipilih terisi ink; hari ini dinaungi
                        // aksen tipis agar tetap terbaca tanpa merebut dari pilihan pengguna.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isSelected) Kp.colors.ink else Color.Transparent,
                                )
                                .then(
                                    if (isToday && !isSelected)
                                        Modifier.border(2.dp, Kp.colors.accent, CircleShape)
                                    else Modifier,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Color follows a fixed precedence of selected, then today, then
                            // in-month, then faint. Example: today outside the month, not
                            // selected, is drawn in accent and SemiBold.
                            Text(
                                day.dayOfMonth.toString(),
                                style = MaterialTheme.typography.titleMedium.merge(Num),
                                fontWeight = if (isSelected || isToday || inMonth)
                                    FontWeight.SemiBold else FontWeight.Normal,
                                color = when {
                                    isSelected -> Kp.colors.canvas
                                    isToday -> Kp.colors.accent
                                    inMonth -> Kp.colors.ink
                                    else -> Kp.colors.faint
                                },
                            )
                        }

                        // Hiding items while loading keeps cells from showing marks or titles from
                        // a byDate that may belong to another month.
                        if (!loading && inMonth) {
                            if (layout.isTablet) {
                                // Tablet menampilkan judul paling banyak dua item;
                                // sisanya jadi "+N lainnya".
                                items.take(2).forEach { item ->
                                    Row(
                                        Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    ) {
                                        // Each title row starts with the mark for that one item,
                                        // so a tablet shows the same mark shapes a phone shows.
                                        MarkShape(markOf(item))
                                        Text(
                                            item.title,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = if (item.settled) Kp.colors.muted else Kp.colors.ink,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                                // Example: five items show two titles and then "+3 lainnya".
                                if (items.size > 2) {
                                    Text(
                                        "+${items.size - 2} lainnya",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Kp.colors.muted,
                                        maxLines = 1,
                                    )
                                }
                            } else {
                                // The 14dp height keeps phone cells the same size whether marksOf
                                // returns any marks or none.
                                Row(
                                    Modifier.height(14.dp),
                                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    marksOf(items).forEach { MarkShape(it) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The order fixes the header from Monday to Sunday; the days list must follow the same weekday
 * order.
 */
private val HARI = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/**
 * Built once with the indonesia locale and shared by every cell on every recomposition.
 */
private val hariLisan = DateTimeFormatter.ofPattern("EEEE d MMMM", indonesia)
