package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.kpDangerButtonColors
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.components.LocalDetailClose
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════
// Kalender + agenda
// ═══════════════════════════════════════════════════════════════

private enum class CalView(val label: String) { Bulan("Bulan"), List("List") }

/**
 * This list is Monday-first to match the `dayOfWeek.value - 1` offset used for the grid start.
 * Reordering it would misalign the column headers from the cells.
 */
private val WEEKDAYS = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")
private val INDO_MONTHS = listOf(
    "Januari", "Februari", "Maret", "April", "Mei", "Juni",
    "Juli", "Agustus", "September", "Oktober", "November", "Desember",
)

/**
 * The key is zero-padded, so month 3 becomes "03" and keys for different months never collide.
 */
private fun monthKey(month: YearMonth): String =
    "%04d-%02d".format(month.year, month.monthValue)

// ─── Urutan tandai selesai ────────────────────────────────────────

/**
 * Siapa boleh menandai-selesai sebuah kemunculan:
 *  - tamu : BUKAN voting; voting milik room → diblokir di sini
 *  - owner : selalu boleh (pembuat, non-voting)
 *  - member : ownership-based → hanya jika mereka pembayar sisa?
 *
 * Agenda bersama di room → hanya member yang jadi pembayar sisa yang
 * boleh centang (cegah “dicentang semua orang”). Selain itu (voting
 * milik room, agenda di luar room, member solo) → siapa pun.
 */
private fun canMarkAgenda(rooms: List<Room>, role: String, markedBy: String): Boolean =
    canToggleRecurrence(rooms, role, markedBy)

// ─── Sheet centaw (Coachmark multi-step) ──────────────────────────

// `CalTab` sudah di file ini → alias berbeda biar tak konflik.
private typealias CalGuide = CoachTab

@Composable
fun CalendarScreen(ctx: ScreenContext) {
    val month = ctx.nav.params["month", YearMonth.now()]
    val gate = ctx.nav.params["gate"]

    // Keyed by month, so moving to another month reloads. A change in `ctx.version` also reloads.
    val data = rememberLoader(keys = arrayOf(monthKey(month)), version = ctx.version) {
        val container = ctx.container
        // Minggu di grid bisa menjuntai ke bulan tetangga → muat range yang
        // menutup grid penuh, supaya dot di tiap sel tanggal selalu punya data.
        val firstWday = month.atDay(1).dayOfWeek.value - 1
        // The grid starts on the Monday on or before the 1st. `dayOfWeek.value` runs 1 for Monday
        // to 7 for Sunday, so a month whose 1st is a Wednesday backs up 2 days.
        val gridFrom = month.atDay(1).minusDays(firstWday.toLong())
        // Adding 41 days gives 42 cells, six full weeks. That covers any month however its first
        // week falls, so every cell has data even where it spills into the neighbouring months.
        val gridTo = gridFrom.plusDays(41)
        val repo = container.repository
        val l = repo.calendar(gridFrom, gridTo)
        l.copy(
            streak = repo.streak(),
            balance = repo.balance(),
            agendas = repo.agendas(),
        )
    }

    // While loading or on error, only `AsyncContent` is shown and nothing below runs.
    val loaded = data.value ?: return AsyncContent(data) {}

    val streak = loaded.streak
    val balance = loaded.balance
    val agendas = loaded.agendas
    val items = loaded.items

    val rooms = ctx.container.rooms
    val identity = ctx.container.identity
    val profile by identity.profile.collectAsState()
    val expenseVoting by identity.expenseVoting.collectAsState()

    var view by rememberSaveable { mutableStateOf(CalView.Bulan) }
    var selectedDate by remember { mutableStateOf<LocalDate?>(null) }
    var detailAgendaId by remember { mutableStateOf<Int?>(null) }

    // Tandai-selesai sebuah kemunculan: marker tersimpan per tanggal,
    // bedanya hanya pilih tanggal yang mana (`date` = kemunculan yang
    // dilayani; null = klasik → due/hari ini). Dijaga canToggleRecurrence
    // (ownership member). Server catat yang bertindak sebagai
    // `marked_done_by` — jejak audit tanpa mengubah izin. update → reload.
    fun toggleDone(item: CalendarItem, date: LocalDate?) {
        if (item.type == "expense") return // pengeluaran bersama ≠ kemunculan agenda
        // Permission is checked before any network call. A refused toggle only shows a message and
        // never reaches the repository.
        if (!canMarkAgenda(rooms, profile.role, item.markedDoneBy)) {
            ctx.container.appScope.launch {
                ctx.container.showMessage("Hanya pembayar sisa yang bisa tandai agenda bersama ini.")
            }
            return
        }
        // Calendar items carry the agenda id with an "a" prefix. It is stripped before the remote
        // toggle, and the detail lookup below rebuilds the same form.
        val r = item.sourceId.removePrefix("a")
        ctx.container.appScope.launch {
            // A failure is caught here and reported with the exception message. Only a success
            // triggers `reload()`, which refreshes the loaded data.
            runCatching {
                ctx.container.repository.call { remoteAgendaToggle(r, date) }
            }.fold(
                onSuccess = { ctx.container.reload() },
                onFailure = { ctx.container.showMessage("Gagal tandai agenda: ${it.message}") },
            )
        }
    }

    val today = LocalDate.now()
    val monthFirst = month.atDay(1)
    val monthLast = month.atEnd()

    // Kalender hanya captain/member yang lihat detail pengeluaran bersama;
    // guest (voting) cukup status "terisi/tidak" dari jejak izin submit.
    val signedIn = profile.signedIn
    val role = profile.role
    val showShared = signedIn && role != "guest"

    // The loader returns the whole 42-day grid, so this trims back to the shown month. Expense
    // items are dropped unless `showShared` is true.
    val inRange =
        items.filter { it.date >= monthFirst && it.date <= monthLast && (showShared || it.type != "expense") }
    val dotsByDate = inRange.groupBy { it.date }
    // A date is marked if any of its items is done or due-done. `expenseVoting` dates in this
    // month are added only when `showShared` is true.
    val markedDates = buildSet {
        if (showShared) {
            // Guest: status hris hemat-privasi — beritahu bahwa mereka sudah
            // submit di tanggal itu, tanpa detail item. Membuka rekap kosong
            // guest lebih jujur daripada dot yang membohongi.
            addAll(expenseVoting.filter { YearMonth.from(it.date) == month }.map { it.date })
        }
        dotsByDate.forEach { (date, dayItems) ->
            if (dayItems.any { it.doneDue || it.done }) add(date)
        }
    }

    // Only expense items that are done or due-done count. The total is 0 whenever `showShared` is
    // false, matching the expenses already hidden from `inRange`.
    val monthSpent = if (showShared) inRange
        .filter { it.type == "expense" && (it.doneDue || it.done) }
        .sumOf { it.amount } else 0L

    // The streak map values are untyped. Anything other than a Boolean `true` counts as inactive,
    // and a missing or non-Long `current` becomes 0.
    val streakActive = (streak["active"] as? Boolean) == true
    val streakCount = ((streak["current"] as? Long) ?: 0L).toInt()

    val sel = selectedDate
    // Selecting a day always switches to the list, whatever `view` holds.
    val showList = view == CalView.List || sel != null

    val close = LocalDetailClose.current
    val openForm = ctx.openForm

    // Coachmark rinci (CalGuide) — multi-step + highlight elemen. Pemicu
    // header lewat klik ikon ⓘ; gate words=[...] membuka lalu langsung
    // outline kata-kata itu di body. Lihat Coachmark.kt.
    val coach = rememberCoachmark<CalGuide>(
        gate = gate, allowed = setOf(CalGuide.voting), watch = {
            ctx.nav.params["words"]
        }
    )
    CoachmarkHost(coach)

    // `monthValue` runs 1 to 12, so subtracting 1 indexes `INDO_MONTHS` from 0 to 11.
    DetailScaffold(
        title = if (showList) "Agenda" else INDO_MONTHS[month.monthValue - 1],
        subtitle = if (showList) INDO_MONTHS[month.monthValue - 1] else month.year.toString(),
        onBack = if (sel != null) {
            { selectedDate = null }
        } else {
            { ctx.nav.back() }
        },
        fab = {
            if (!ctx.readOnly) FabAdd(
                onClick = {
                    openForm(
                        FormRequest.NewAgenda(initialDate = sel, fabAnchor = true)
                    )
                },
                visible = sel == null,
                fabRect = remember { mutableStateOf<Rect?>(null) },
            )
        },
        actions = {
            Row {
                // The view chips are hidden while a day is selected, because the day list
                // overrides the view anyway.
                if (sel == null) {
                    KpChip(
                        selected = view == CalView.Bulan,
                        onClick = { view = CalView.Bulan },
                        label = { KpBodyEmphasis("Bulan") },
                    )
                    KpChip(
                        selected = view == CalView.List,
                        onClick = { view = CalView.List },
                        label = { KpBodyEmphasis("List") },
                    )
                }
                IconButton(onClick = coach.openFull) {
                    CalleRounded.Info("cara kalender kepakai", size = 18.dp, tint = Kp.colors.accentStrong)
                }
            }
        },
    ) { padding ->
        when {
            // A selected day takes precedence over both views, and toggles there are recorded
            // against that day.
            sel != null -> DayEvents(
                date = sel,
                events = dotsByDate[sel].orEmpty(),
                today = today,
                openAgenda = { detailAgendaId = it },
                onToggle = { toggleDone(it, sel) },
                padding = padding,
            )

            view == CalView.Bulan -> CalMonthGrid(
                month = month,
                today = today,
                dotsByDate = dotsByDate,
                markedDates = markedDates,
                streakActive = streakActive,
                streakCount = streakCount,
                onDay = { selectedDate = it },
                signedIn = signedIn,
                balance = balance,
                monthSpent = monthSpent,
                openForm = openForm,
                close = close,
                goLapor = { ctx.switchModule(ModuleId.Lapor) },
                focusSharedCard = ctx.nav.params["focusSharedCard"] == "1",
                is12Hour = ctx.container.builtinTime,
                profile = profile,
                guide = coach,
                padding = padding,
            )

            else -> CalList(
                month = month,
                dotsByDate = dotsByDate,
                descById = agendas.associate { it.id to it.desc },
                openAgenda = { detailAgendaId = it },
                onToggle = { item, d -> toggleDone(item, d) },
                padding = padding,
            )
        }
    }

    detailAgendaId?.let { idStr ->
        val sourceId = "a$idStr"
        // This takes the first matching item in `items`, so a repeating agenda resolves to its
        // earliest loaded occurrence. It is null when no occurrence falls inside the loaded grid
        // range.
        val occ = items.firstOrNull { it.sourceId == sourceId }
        // Toggling from the detail uses the selected day when one is set, otherwise the
        // occurrence's own date.
        AgendaDetail(
            id = idStr.toInt(),
            occurrence = occ,
            canMark = { canMarkAgenda(rooms, profile.role, it.markedDoneBy) },
            onToggleDone = { toggleDone(it, sel ?: it.date) },
            ctx = ctx,
        )
    }
}

// Detail satu agenda: dimuat ulang tiap versi data berubah; hapus lewat sheet konfirmasi.
@Composable
private fun AgendaDetail(
    id: Int,
    occurrence: CalendarItem?,
    canMark: (CalendarItem) -> Boolean,
    onToggleDone: (CalendarItem) -> Unit,
    ctx: ScreenContext,
) {
    val loader = rememberLoader(keys = arrayOf<Any?>(id), version = ctx.version) {
        ctx.container.repository.call { agenda(id) }
    }
    val agenda: Agenda? = loader.value
    val close = LocalDetailClose.current
    val scope = rememberCoroutineScope()
    var askDelete by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // This stays false until the agenda has loaded, and always false in read-only mode.
    val canEdit = agenda?.canEdit == true && !ctx.readOnly
    // The title falls back to the occurrence's title so something shows before the agenda loads.
    val title = agenda?.title ?: occurrence?.title ?: "Agenda"
    // The subtitle is null when neither the loaded agenda nor the occurrence is known.
    val subtitle = (agenda?.shared ?: occurrence?.shared)?.let {
        if (it) "Agenda bersama" else "Agenda pribadi"
    }

    DetailScaffold(
        title,
        subtitle,
        {
            if (agenda != null && canEdit) {
                IconButton(onClick = { ctx.openForm(FormRequest.EditAgenda(agenda)) }) {
                    Icon(Icons.Rounded.Edit, contentDescription = "Ubah agenda")
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.weight(1f)) {
                AsyncContent(loader) { loaded ->
                    Column(
                        Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(tanggal(loaded.startsOn), style = MaterialTheme.typography.bodyMedium)
                        // `"none"` marks a one-off agenda, so no repeat label is shown.
                        if (loaded.repeat != "none") {
                            Text(loaded.repeatLabel, style = MaterialTheme.typography.bodyMedium)
                        }
                        if (occurrence?.done == true) {
                            Text("Sudah selesai", style = MaterialTheme.typography.bodyMedium)
                        }
                        if (canEdit) {
                            KpOutlinedButton(
                                onClick = { askDelete = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Hapus agenda") }
                        }
                    }
                }
            }
            // The mark button needs the loaded agenda, a matching occurrence, and permission from
            // `canMark`.
            if (agenda != null && occurrence != null && canMark(occurrence)) {
                KwBottomBar {
                    KpButton(
                        onClick = { onToggleDone(occurrence) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (occurrence.done) "Batalkan selesai" else "Tandai selesai")
                    }
                }
            }
        }
    }

    if (askDelete && agenda != null) {
        // Dismissal is ignored while a delete is in flight.
        KpSheet("Hapus agenda ini?", { if (!busy) askDelete = false }) {
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    if (agenda.repeat != "none") {
                        "${agenda.title} berulang ${agenda.repeatLabel.lowercase(Locale.ROOT)}. Semua kemunculannya dihapus, beserta pengingatnya."
                    } else {
                        "${agenda.title} pada ${tanggal(agenda.startsOn)} dihapus, beserta pengingatnya."
                    },
                    color = Kp.colors.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
                KwDangerPlate(
                    if (agenda.repeat != "none") {
                        "Tidak bisa dikembalikan. Untuk menghentikan pengulangan saja, ubah agenda dan isi tanggal berhenti."
                    } else {
                        "Tidak bisa dikembalikan."
                    }
                )
                KpButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // On success the sheet closes and the detail is dismissed. On failure
                            // the sheet stays open with a message.
                            ctx.container.repository.call { deleteAgenda(agenda.id) }
                                .onSuccess {
                                    askDelete = false
                                    close()
                                }
                                .onFailure { ctx.container.showMessage("Gagal hapus agenda: ${it.message}") }
                            // `busy` is cleared after either outcome, so the buttons re-enable
                            // after a failed delete.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    colors = kpDangerButtonColors(),
                ) { Text("Hapus") }
                KpOutlinedButton(
                    onClick = { askDelete = false },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("Batal") }
            }
        }
    }
}
