/*
 * Shows the month calendar and keeps the month, selected day, opened agenda occurrence and
 * add-sheet date as saved text, so they survive recreation. Items for the month's grid days come
 * from a loader that reloads when the month or the data version changes. A map of optimistic done
 * flags is laid over those items until the next load replaces it. Marking done, paying, deep-link
 * handling and the add sheet all work through ScreenContext forms, permissions and repository
 * calls. The detail host and the calendar section both read the same merged item list.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.DetailHost
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.tanggalSingkat
import id.nordeto.keuangan.ui.theme.Kp
import java.time.OffsetDateTime
import java.time.YearMonth
import kotlinx.coroutines.launch

@Composable
fun CalendarScreen(ctx: ScreenContext) {
    // Stored as ISO text so rememberSaveable can keep it, then parsed back into a YearMonth below
    // on every recomposition.
    val monthState = rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    var monthText by monthState
    val selectedState = rememberSaveable { mutableStateOf(java.time.LocalDate.now().toString()) }
    var selectedText by selectedState
    // Opened agenda occurrence as "id@date"; null = no detail shown.
    val openedState = rememberSaveable { mutableStateOf<String?>(null) }
    var opened by openedState
    // The date the add sheet was opened on; null = sheet closed.
    var addDate by rememberSaveable { mutableStateOf<String?>(null) }

    val month = YearMonth.parse(monthText)
    // Recomputed only when the month text changes, so the day list and the loader key stay in
    // step.
    val days = remember(monthText) { gridDays(month) }
    // Reloads when the visible month or the data version changes.
    val loader = rememberLoader(monthText, refresh = ctx.version) {
        ctx.container.repository.call { loadCalendarItems(days) }
    }

    // Optimistic "done" toggles, keyed by occurrence.
    val scope = rememberCoroutineScope()
    // Maps an occurrence key to the done state the user just chose. These entries take priority
    // over the loaded status until they are cleared.
    var optimistic by remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val rawItems = loader.value
    // Fresh server items replace the optimistic overrides.
    LaunchedEffect(rawItems) { optimistic = emptyMap() }

    // For an override of true, the status becomes "done", keeping any existing doneBy/doneAt or
    // filling in the current user name and the current time. For false, the status becomes "open"
    // and both fields are cleared. Items without an override pass through unchanged.
    val items = remember(rawItems, optimistic) {
        rawItems.orEmpty().map { raw ->
            val guess = optimistic[raw.occurrenceKey()] ?: return@map raw
            raw.copy(
                status = if (guess) "done" else "open",
                doneBy = if (guess) raw.doneBy ?: ctx.user.name else null,
                doneAt = if (guess) raw.doneAt ?: OffsetDateTime.now().toString() else null,
            )
        }
    }

    // Only agenda items in a writable context qualify. Shared ones need the calendar.manage
    // permission, and personal ones must belong to the user.
    val canMark = remember(ctx) {
        { item: CalendarItem ->
            !ctx.readOnly && item.isAgenda &&
                if (item.shared) ctx.user.can("calendar.manage") else item.mine
        }
    }
    // Any status other than "done" toggles to done. The override shows at once, and a failed call
    // removes it so the item reverts. Both outcomes reload, and the new items clear any remaining
    // overrides.
    val toggleDone = remember(scope, ctx) {
        { item: CalendarItem ->
            val next = item.status != "done"
            optimistic = optimistic + (item.occurrenceKey() to next)
            scope.launch {
                val ok = runCatching {
                    ctx.container.repository.setAgendaDone(item.id, item.date, next)
                    true
                }
                if (ok.isSuccess) {
                    ctx.notify(if (next) "Ditandai sudah dilakukan" else "Ditandai belum selesai")
                } else {
                    optimistic = optimistic - item.occurrenceKey()
                }
                loader.reload()
            }
            // Returns Unit instead of the launched Job, so the lambda's type is (CalendarItem) ->
            // Unit.
            Unit
        }
    }

    // Opens the payment form for a bill or a debt.
    val pay = remember(ctx) {
        { item: CalendarItem ->
            ctx.openForm(
                if (item.kind == "bill") FormRequest.PayBill(item.id, item.date)
                else FormRequest.PayDebt(item.id),
            )
        }
    }
    // Any kind other than "bill" is checked against the debt permission, the same split pay uses
    // to pick its form.
    val canPay = remember(ctx) {
        { item: CalendarItem ->
            ctx.canWrite(if (item.kind == "bill") "bills.pay" else "debts.pay")
        }
    }
    // Read into a key so the effect below restarts whenever the pending deep link changes.
    val deeplink = ctx.deeplink

    // Opens the agenda occurrence a deep link points to, then consumes the link.
    LaunchedEffect(deeplink) {
        // Links of other types are left unconsumed here.
        val agendaLink = ctx.deeplink?.takeIf { it.type == "agenda" } ?: return@LaunchedEffect
        parseTanggal(agendaLink.date)?.let {
            monthText = YearMonth.from(it).toString()
            selectedText = it.toString()
        }
        // The detail opens even when the date is missing, giving a key with an empty date part
        // after '@'.
        opened = "${agendaLink.id}@${agendaLink.date.orEmpty()}"
        // Consuming the link means it is handled only once.
        ctx.consumeDeeplink()
    }

    // Kinds the add sheet offers.
    val addChoices = buildList {
        add("agenda")
        // Agenda is always offered, so the list has just one entry only when neither bill nor debt
        // writes are allowed.
        if (ctx.canWrite("bills.manage")) add("bill")
        if (ctx.canWrite("debts.manage")) add("debt")
    }
    val startAdd = { date: String ->
        // With agenda as the only choice, its form opens directly.
        if (addChoices.size == 1) {
            ctx.openForm(FormRequest.EditAgenda(null, date))
        } else {
            addDate = date
        }
    }

    DetailHost(
        opened,
        { opened = null },
        { key ->
            val id = key.substringBefore('@').toInt()
            val date = key.substringAfter('@')
            AgendaDetail(
                id,
                items.firstOrNull { it.isAgenda && it.id == id && it.date == date },
                canMark,
                toggleDone,
                ctx,
            )
        },
    ) {
        ScreenScaffold(
            "Kalender",
            ctx,
            actions = { CalendarScreenHeaderActions(ctx, startAdd, selectedState)(this) },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                // Falls back to today when the selected text does not parse. Items are also passed
                // grouped by their date string.
                CalendarSection(
                    loader, month, monthState, selectedState, days, items.groupBy { it.date },
                    parseTanggal(selectedText) ?: hariIni(), ctx, items, canMark, canPay, toggleDone, pay, openedState,
                )
            }
        }
    }

    // Copied to a local so the sheet's callbacks still have the date after they set addDate to
    // null.
    val date = addDate
    if (date != null) {
        val label = tanggal(date)
        // True only for a parseable date after today. It switches the subtitle of the debt row.
        val later = parseTanggal(date)?.isAfter(hariIni()) == true
        KpSheet("Tambah di $label", { addDate = null }) {
            Column {
                KwActionRow(
                    Icons.Outlined.Event,
                    "Agenda",
                    "Kegiatan keluarga, janji, atau setoran, dengan pengingat",
                ) {
                    // Each row closes the sheet before opening its form.
                    addDate = null
                    ctx.openForm(FormRequest.EditAgenda(null, date))
                }
                if (addChoices.contains("bill")) {
                    HorizontalDivider(color = Kp.colors.line)
                    KwActionRow(
                        Icons.Outlined.EventRepeat,
                        "Tagihan rutin",
                        "Jatuh tempo pertama ${tanggalSingkat(date)}, lalu berulang",
                    ) {
                        addDate = null
                        ctx.openForm(FormRequest.NewBill(date))
                    }
                }
                if (addChoices.contains("debt")) {
                    HorizontalDivider(color = Kp.colors.line)
                    KwActionRow(
                        Icons.Outlined.AccountBalance,
                        "Hutang atau piutang",
                        if (later) "Cicilan pertama atau pelunasan ${tanggalSingkat(date)}"
                        else "Pinjaman, kredit barang, atau tunggakan",
                    ) {
                        addDate = null
                        ctx.openForm(FormRequest.NewDebt(date = date))
                    }
                }
            }
        }
    }
}
