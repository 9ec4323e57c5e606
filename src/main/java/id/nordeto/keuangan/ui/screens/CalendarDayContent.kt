/*
 * Renders the event list for one selected day as a Compose column: a header, an empty state when
 * the day has nothing, then one row per event with mark, pay and open actions. Day events come
 * from the byDate map, while the upcoming section is filtered from the full items list. The
 * callbacks decide per item which actions are offered, and opening a row either writes an agenda's
 * occurrence key into the shared opened state or follows a deep link through the screen context.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.push.Deeplink
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate

/**
 * Daftar seluruh acara di tanggal terpilih, dengan aksi & deep-link per acara.
 * Tanggal tanpa acara tetap menampilkan empty state (bukan disembunyikan).
 */
class CalendarDayContent(
    private val byDate: Map<String, List<CalendarItem>>,
    private val selected: LocalDate,
    private val ctx: ScreenContext,
    private val items: List<CalendarItem>,
    private val canMark: (CalendarItem) -> Boolean,
    private val canPay: (CalendarItem) -> Boolean,
    private val toggleDone: (CalendarItem) -> Unit,
    private val pay: (CalendarItem) -> Unit,
    private val opened: MutableState<String?>
) {
    @Composable
    operator fun invoke(loaded: List<CalendarItem>) {
        // The map is keyed by the ISO yyyy-MM-dd text that LocalDate.toString produces, so keys in
        // any other format would never match. A missing key yields an empty list.
        val list = byDate[selected.toString()].orEmpty()
        Column {
            DayHeader(selected, list)
            // The empty state stays visible instead of hiding the day, and the hint to add
            // something appears only when the context is not read-only.
            if (list.isEmpty()) {
                KwEmpty(
                    icon = Icons.Outlined.EventBusy,
                    title = "Tidak ada acara di tanggal ini",
                    subtitle = if (ctx.readOnly) null else "Ketuk Tambah untuk mencatat agenda, tagihan rutin, atau hutang yang jatuh tempo tanggal ini.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    true
                )
            }
            // A divider is drawn only before the second and later rows, so there is none above the
            // first row or below the last.
            list.forEachIndexed { i, item ->
                if (i > 0) KwRowLine()
                // Each callback is wrapped in remember keyed on the item and its handler, so the
                // same lambda instance is reused across recompositions until one of those keys
                // changes.
                CalendarRow(
                    item = item,
                    showDate = false,
                    canMark = canMark(item),
                    canPay = canPay(item),
                    onToggle = remember(toggleDone, item) { { toggleDone(item) } },
                    onPay = remember(pay, item) { { pay(item) } },
                    onOpen = remember(item, opened, ctx) {
                        {
                            // Agenda entries open in place by storing their occurrence key in the
                            // shared state. Every other kind is turned into a deep link from its
                            // kind, id and date.
                            if (item.isAgenda) opened.value = item.occurrenceKey()
                            else ctx.follow(Deeplink(item.kind, item.id, item.date))
                        }
                    }
                )
            }
            // Untuk hari ini, tunjukkan acara 7 hari ke depan yang belum lunas.
            if (selected == LocalDate.now()) {
                // For a selected day D, items dated D+1 through D+7 inclusive pass, while D itself
                // and D+8 do not. Settled items are dropped.
                val nanti = items.filter {
                    // Dates that parseTanggal cannot read come back as null and are skipped.
                    val t = parseTanggal(it.date)
                    t != null && t.isAfter(selected) && !t.isAfter(selected.plusDays(7)) && !it.settled
                }
                if (nanti.isNotEmpty()) {
                    // This divider separates the day's own rows from the upcoming section.
                    KwRowLine()
                    Column(
                        modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text("Berikutnya", style = MaterialTheme.typography.titleLarge, color = Kp.colors.ink)
                        Text("7 hari ke depan · ${hitung(nanti)}", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                    }
                    nanti.forEachIndexed { i, item ->
                        if (i > 0) KwRowLine()
                        // These rows show their date because they span several days.
                        CalendarRow(
                            item = item,
                            showDate = true,
                            canMark = canMark(item),
                            canPay = canPay(item),
                            onToggle = remember(toggleDone, item) { { toggleDone(item) } },
                            onPay = remember(pay, item) { { pay(item) } },
                            onOpen = remember(item, opened, ctx) {
                                {
                                    if (item.isAgenda) opened.value = item.occurrenceKey()
                                    else ctx.follow(Deeplink(item.kind, item.id, item.date))
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
