/*
 * Shows one agenda in a detail screen and handles its deletion. The agenda is loaded through the
 * repository and reloaded whenever the context version changes. The header, body and bottom bar
 * fall back to the occurrence passed in from the calendar while the agenda is not yet available.
 * The edit button, the done toggle and the delete confirmation sheet all depend on the loaded
 * agenda. The dialog and busy flags are kept as shared state objects so that the body and the
 * delete action can change them.
 */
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

// Detail satu agenda: dimuat ulang tiap versi data berubah; hapus lewat sheet konfirmasi.
@Composable
internal fun AgendaDetail(
    id: Int,
    occurrence: CalendarItem?,
    canMark: (CalendarItem) -> Boolean,
    onToggleDone: (CalendarItem) -> Unit,
    ctx: ScreenContext,
) {
    // Keyed by id with refresh set to ctx.version, so a data change elsewhere that bumps the
    // version triggers a fresh loadAgenda call.
    val loader = rememberLoader(id, refresh = ctx.version) {
        ctx.container.repository.call { loadAgenda(this, id) }
    }
    val agenda: Agenda? = loader.value
    val close = LocalDetailClose.current
    val scope = rememberCoroutineScope()
    // Both flags are kept as MutableState objects, not only delegated vars, so that
    // AgendaDetailBody and deleteAgendaAction can read and write the same state this screen uses.
    val askDeleteState = remember { mutableStateOf(false) }
    var askDelete by askDeleteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Editing needs a loaded agenda that grants edit rights and a context that is not read-only; a
    // null agenda gives false.
    val canEdit = agenda?.canEdit == true && !ctx.readOnly
    // Falls back from agenda to occurrence to a fixed word, so the header has a title before
    // loading finishes.
    val title = agenda?.title ?: occurrence?.title ?: "Agenda"
    // Null when neither source is known, which leaves the subtitle out instead of guessing private
    // or shared.
    val subtitle = (agenda?.shared ?: occurrence?.shared)?.let {
        if (it) "Agenda bersama" else "Agenda pribadi"
    }

    DetailScaffold(
        title,
        subtitle,
        {
            // The edit form receives the loaded agenda itself, not the occurrence.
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
                    // Without the occurrence from the month list, the agenda's next (or first)
                    // date stands in for it.
                    val shown = occurrence ?: CalendarItem(
                        kind = "agenda", id = loaded.id, date = loaded.nextOn ?: loaded.startsOn,
                        time = loaded.startTime, title = loaded.title, shared = loaded.shared,
                        repeat = loaded.repeat, reminders = loaded.reminders, mine = loaded.mine,
                    )
                    // The occurrence-derived item supplies the date shown, while loaded supplies
                    // the agenda fields; askDeleteState lets the body open the sheet below.
                    AgendaDetailBody(shown, canEdit, ctx, askDeleteState)(loaded)
                }
            }
            if (agenda != null && occurrence != null && canMark(occurrence)) {
                KwBottomBar { AgendaDetailBottomBar(occurrence, onToggleDone)(this) }
            }
        }
    }

    // Drawn outside the scaffold, and only once the agenda has loaded, because the text below
    // reads its fields.
    if (askDelete && agenda != null) {
        // Dismissing is ignored while a delete is running, so the sheet cannot vanish mid-request.
        KpSheet("Hapus agenda ini?", { if (!busy) askDelete = false }) {
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A repeat value other than "none" means every occurrence goes; a one-off agenda
                // names its single start date instead.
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
                // busy is set before the coroutine starts, which disables both buttons at once and
                // blocks a second delete request from a double tap.
                KpButton(
                    onClick = {
                        busy = true
                        // Reports through ctx and closes the detail on success.
                        scope.launch { deleteAgendaAction(ctx, agenda, close, askDeleteState, busyState) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    colors = kpDangerButtonColors(),
                ) { Text("Hapus") }
                // Cancel only hides the sheet and is also disabled while busy.
                KpOutlinedButton(
                    onClick = { askDelete = false },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("Batal") }
            }
        }
    }
}
