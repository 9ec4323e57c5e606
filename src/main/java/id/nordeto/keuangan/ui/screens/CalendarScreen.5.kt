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

// ===== Calendar screen =====
// Flat, chronological list of items, anchored on a 3-day seam:
//   • overdue first (newest-first) — always shown when present; grows the list.
//   • jatuh tempo or today — EXACTLY 3 days, jatuh tempo before hari ini
//     when they overlap (kewajiban you owe ahead of the day's plan).
//   • tomorrow + the day after — EXACTLY 2 more (upcoming, peek-ahead).
// The 3|2 split always lands right before hari ini. Every item is actionable
// from this one list.

@Composable
fun CalendarScreen(
    calendar: CalendarData,
    /** Calendar-tab entry of the $-FAB sheet (opens the Quick Add screen). */
    onQuickAdd: () -> Unit,
    onBayarKewajiban: (id: String, paidDate: String, amount: Long) -> Unit,
    onHapusPembayaran: (id: String) -> Unit,
    onSetChecked: (id: String, checked: Boolean) -> Unit,
    onOpenTransfer: (TransferData, CalendarItem) -> Unit,
    onOpenIncome: (IncomeData, CalendarItem) -> Unit,
) {
    // Each sheet shows while its item is non-null, and setting the item back to null closes it.
    // Both are held outside the Scaffold, so the sheets are drawn after it.
    var payItem by remember { mutableStateOf<CalendarItem?>(null) }
    var reviewItem by remember { mutableStateOf<CalendarItem?>(null) }

    Scaffold(
        containerColor = Kp.colors.bg,
        topBar = { TopBar("Kalender") },
        floatingActionButton = {
            AddFab(onQuickAdd, contentDescription = "Catat cepat")
        },
    ) { inner ->
        val today = LocalDate.now()
        /** Needs a decision: a manual settle is pending or an auto debit is overdue. */
        fun settleable(item: CalendarItem): Boolean =
            item.overdue != null && (item.kind != "auto" || include(item, today))
        val bills = remember(calendar) { calendar.items.filter { !it.handled } }
        // This is recomputed only when bills changes, so today is the value read in the
        // composition that built it.
        val visible = remember(bills) { window(bills, today) }
        val upcoming = remember(bills) {
            // Only dates more than 11 days ahead land here. With today 2026-06-01 the cutoff is
            // 2026-06-12, so 2026-06-13 is the first included day.
            bills.filter { it.date.isAfter(today.plusDays(11)) }
        }

        Column(Modifier.padding(inner).fillMaxSize()) {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 96.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // The layout is chosen once from the first visible row. A settleable first row
                // puts the whole list in pay mode with checklists off; otherwise every row is a
                // checklist row.
                if (visible.isEmpty()) {
                    // The 3-day DUE WINDOW is empty (not the whole calendar) — the
                    // upcoming + settled sections carry the rest. Today's agenda
                    // still anchors the day with its title inside the row.
                    item {
                        // The header and the empty card share one lazy item, so they scroll
                        // together. The empty list leaves the count part of the header blank.
                        DayHeader(today, emptyList())
                        EmptyCard("Tidak ada yang jatuh tempo menjelang nanti.")
                    }
                } else if (settleable(visible.first())) {
                    // Overdue sits above its own day; every visible item anchors
                    // a day header on change (the title + riangan sit inside it).
                    item { DayHeader(visible.first().date, emptyList()) }
                    itemsIndexed(visible) { i, item ->
                        val anchor = i == 0 || visible[i - 1].date != item.date
                        Column {
                            // Index 0's header is emitted as its own item above, so only later
                            // date changes add one here.
                            if (anchor && i > 0) DayHeader(item.date, emptyList())
                            CalendarRow(
                                item, showDate = i == 0, canMark = false,
                                canPay = item.overdue != null,
                                onToggle = {}, onPay = { payItem = item },
                                onOpen = {
                                    val o = item.overdue
                                    when {
                                        // Overdue is tested before kind, so an overdue wallet or
                                        // income row opens the review sheet, never its transfer or
                                        // income detail. Only overdue manual items go to the pay
                                        // sheet.
                                        o != null && item.kind == "manual" -> payItem = item
                                        o != null -> reviewItem = item
                                        // When the id is null or the lookup yields null, the tap
                                        // does nothing.
                                        item.kind == "wallet" ->
                                            item.walletTransferId
                                                ?.let(calendar.transfers::get)
                                                ?.let { onOpenTransfer(it, item) }
                                        item.kind == "income" ->
                                            item.walletIncomeId
                                                ?.let(calendar.incomes::get)
                                                ?.let { onOpenIncome(it, item) }
                                    }
                                },
                            )
                        }
                    }
                } else {
                // Each day opens with its title inside the first row — an item's
                // day always shows (today included), so the day/cek riangan one
                // presses anywhere in it sits right under this day's items.
                item { DayHeader(visible.first().date, visible) }
                itemsIndexed(visible) { i, item ->
                    val d = item.date
                    // A header opens only when the date moves forward from the previous row. The
                    // today-to-later test is already covered by the second test, and a row whose
                    // date goes backward opens no header. For example, dates today, today,
                    // tomorrow put a header before index 2 only.
                    val boundary = i > 0 && (
                        // The 3|2 seam: jatuh tempo before hari ini when they overlap.
                        (visible[i - 1].date == today && d.isAfter(today)) ||
                        // Clean day boundaries inside each chunk.
                        d.isAfter(visible[i - 1].date))
                    Column {
                        if (boundary) DayHeader(d, visible)
                        CalendarRow(
                            item, showDate = i == 0, canMark = true, // cheklis anywhere
                            canPay = false, onToggle = { onSetChecked(item.id, !item.checked) },
                            onPay = {},
                            onOpen = {
                                when {
                                    // Manual agenda item: edit (text, date, repeat, remind).
                                    item.isAgenda -> reviewItem = item
                                    // completion sheet → review to undo
                                    item.settled -> reviewItem = item
                                    // Agenda and settled are tested before kind, so a settled
                                    // bill, wallet or income row always opens the review sheet.
                                    item.kind == "bill" -> reviewItem = item
                                    // wallet parts open their transfer detail
                                    item.kind == "wallet" -> item.walletTransferId
                                        ?.let(calendar.transfers::get)
                                        ?.let { onOpenTransfer(it, item) }
                                    item.kind == "income" -> item.walletIncomeId
                                        ?.let(calendar.incomes::get)
                                        ?.let { onOpenIncome(it, item) }
                                    // manual payables & auto debits settle/undo in one sheet
                                    else -> payItem = item
                                }
                            },
                        )
                    }
                }
                }
                if (upcoming.isNotEmpty()) {
                    // The section header appears only when upcomingHeader returns non-null; the
                    // rows below show either way.
                    upcomingHeader(upcoming.size)?.let { kursi ->
                        item { SectionHeader(kursi) }
                    }
                    // Dated peek-ahead (manual repeats keep their frequency
                    // chip) with day headers at clean day boundaries.
                    itemsIndexed(upcoming) { i, item ->
                        val boundary = i > 0 && item.date.isAfter(upcoming[i - 1].date)
                        Column {
                            if (boundary) DayHeader(item.date, upcoming)
                            CalendarRow(
                                item, showDate = false, canMark = true,
                                canPay = false, onToggle = { onSetChecked(item.id, !item.checked) },
                                onPay = {}, onOpen = { reviewItem = item },
                            )
                        }
                    }
                }
            }
        }
    }

    // Paying or removing the payment clears payItem right after the callback runs, which closes
    // the sheet.
    payItem?.let { p ->
        PayEventSheet(p, onBayar = { paidDate, act ->
            onBayarKewajiban(p.id, paidDate, act); payItem = null
        }, onBatal = { onHapusPembayaran(p.id); payItem = null },
            // Matches the canonical month-kewajiban flow: keep the CalendarItem so the
            // sheet can default the paid date to the bill's due month.
            due = p, onDismiss = { payItem = null })
    }
    // Removing a payment here leaves the sheet open, and so does ticking the checklist. Only
    // onDismiss closes it, and it clears payItem as well.
    reviewItem?.let { r ->
        ReviewDueSheet(r,
            onHapusPembayaranSheet = { onHapusPembayaran(r.id) },
            onDismiss = { payItem = null; reviewItem = null },
            // Checklist tick = soft done; tap again undoes.
            onSetChecked = { checked ->
                onSetChecked(
                    r.id, checked,
                )
            })
    }
}

/**
 * This is built once at file level; DateTimeFormatter is immutable, so one instance serves every
 * header. The pattern gives the full weekday, the day without a leading zero, the short month and
 * a four-digit year, in the indonesia locale.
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
        // Empty parts are dropped so no stray separator appears. When both parts are empty the
        // line is still emitted, blank.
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
    // Agenda is tested before settled, so a settled agenda item still renders as an agenda row.
    if (item.isAgenda) {
        AgendaRow(item, showDate, canMark, onToggle, onOpen)
    } else if (!item.settled) {
        Box(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
            // Bills always show a fixed subtitle. Other kinds fall back to "Cicilan" when subtitle
            // is null, and a null direction counts as outgoing.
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
        // Settled non-agenda items share one row whose tap goes to onOpen.
        SettledRow(item, onOpen)
    }
}

// ===== Previews =====
@Preview(name = "Items — preview", showBackground = true, backgroundColor = 0xFFF5F6FA)
@Composable
private fun PreviewItems() = PreviewHost {
    // Exercises the 3–2 window: overdue bills + a wallet-family row + a due today
    // + tomorrow; plus an item past the +2 peek and a settled card — both land
    // in the collapsed sections.
    val y = 2026.dp.value.toInt()
    val bills = listOf(
            CalendarItem.bill(
                PeriodBill(
                    "bild7", "Internet", 409_000L, "paid", "09", "2026-06"
                )
            ),
            CalendarItem.manual(
                Payable(
                    "p1", "Borongan website task", "out", "2026-07-15",
                    850_000L, if (y == 2025) 1 else 2, false
                )
            ),
            CalendarItem(
                id = "bild3_legacy",
                kind = "auto",
                title = "Property management",
                subtitle = "Pengelola Contoh",
                amount = 2_851_856L,
                overdue = 2_851_856L,
                installment = InstallmentInfo(20, 19),
                dueDate = "2026-09-01",
                day = "01",
                monthKey = "2026-09",
            ),
            CalendarItem.wallet(WalletKind.SERVITOR, hariIniIso, 110_448L),
            CalendarItem.wallet(WalletKind.USER, hariIniIso, 3_983_334L),
            CalendarItem.bill(
                PeriodBill(
                    "bill1", "Speedy internet",
                    399_000L,
                    "pending", "08", "2026-07"
                )
            ),
            CalendarItem.manual(
                Payable(
                    "p2", "Bengkel Contoh", "out", "2026-07-07",
                    2_400_000L, if (y == 2025) 1 else 3, false
                )
            ),
            CalendarItem.bill(
                PeriodBill(
                    "bill9", "Langganan cloud",
                    90_000L, "pending", "03", "2026-08"
                )
            ),
            CalendarItem.wallet(WalletKind.SERVITOR, besokIso, 110_650L),
            CalendarItem.wallet(WalletKind.USER, besokIso, 3_985_000L),
        )
    Box(Modifier.background(Kp.colors.bg)) {
        UiKit(AppPrefs()) {
            // Interleave a day header at every date seam, as the real screen
            // does: overdue, then anchored jatuh tempo/today, then upcoming.
            val windowed = window(bills, hariIniDate)
            val withUpcoming = windowed + listOf(
                CalendarItem.manual(
                    Payable(
                        "pu1", "Sewa kantor", "out", "2026-08-05",
                        275_000L, if (y == 2025) 1 else 2, false
                    )
                ),
                CalendarItem.manual(
                    Payable(
                        "pu2", "Payroll sekuriti", "out", "2026-04-05",
                        3_893_790L, if (y == 2025) 1 else 4, false
                    )
                ),
            )
            Column(Modifier.padding(vertical = 8.dp)) {
                DayHeader(hariIniDate, bills)
                CalendarRow(
                    windowed[0],
                    true,
                    false,
                    true,
                    {},
                    {},
                    {})
                CalendarRow(
                    windowed[1],
                    false,
                    false,
                    true,
                    {},
                    {},
                    {})
                // withUpcoming only feeds this header's count; its extra items are never drawn as
                // rows.
                DayHeader(hariIniDate, withUpcoming)
                CalendarRow(
                    windowed[2],
                    false,
                    true,
                    false,
                    {},
                    {},
                    {},
                )
            }
        }
    }
}

@Preview(
    name = "Items · settled card — preview",
    showBackground = true,
    backgroundColor = 0xFFF5F6FA
)
@Composable
private fun PreviewItemsSettled() = PreviewHost {
    // The done card's tappable amount signpost.
    val y = 2026.dp.value.toInt()
    Box(Modifier.background(Kp.colors.bg)) {
        UiKit(AppPrefs()) {
            listOf(
                CalendarItem.bill(
                        PeriodBill(
                            "bild7", "Internet", 409_000,
                            "paid", "09", "2026-06"
                        )
                    ),
                    CalendarItem.manual(
                        Payable(
                            "p1", "Borongan website task", "out", "2026-07-15",
                            850_000, if (y == 2025) 1 else 2, false
                        )
                    ),
                ).forEachIndexed { i, item ->
                    CalendarRow(
                        item, showDate = i == 0, canMark = false, canPay = false,
                        onToggle = {}, onPay = {}, onOpen = {})
                }
        }
    }
}
