/*
 * Renders the create-or-edit form for a calendar agenda, holding every field in saveable state
 * seeded from the given agenda or from defaults. Each input writes its state and calls
 * errors.touch for its field key. submit validates locally, builds an AgendaPayload and saves it
 * through container.repository on a coroutine, then reports a message through onDone or maps the
 * failure into errors. The share choice appears only for users with "calendar.manage", and
 * reminder chips are capped at MAKS_PENGINGAT.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.AgendaPayload
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.Option
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.components.TimeField
import id.nordeto.keuangan.ui.theme.Kp

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * A null agenda means a new entry, and then date, or today if it is null, seeds the start date; a
 * non-null agenda switches titles, labels and messages to edit wording.
 */
@Composable
fun AgendaForm(
    container: AppContainer,
    user: CurrentUser,
    agenda: Agenda?,
    date: String?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Semua anggota bisa menambahkan sendiri; "Untuk semua anggota" hanya bagi mereka
    // yang boleh mengelola kalender bersama (kepala keluarga & pasangan).
    val canShare = user.can("calendar.manage")

    var title by rememberSaveable { mutableStateOf(agenda?.title ?: "") }
    // Agenda baru memakai tanggal yang diberikan, atau hari ini.
    var dateStr by rememberSaveable { mutableStateOf(agenda?.startsOn ?: date ?: hariIni().toString()) }
    var allDay by rememberSaveable { mutableStateOf(agenda?.allDay ?: false) }
    // The time keeps its value while allDay is on, so turning allDay off restores it; submit sends
    // a null startTime whenever allDay is true.
    var time by rememberSaveable { mutableStateOf(agenda?.startTime ?: "09:00") }
    var repeat by rememberSaveable { mutableStateOf(agenda?.repeat ?: "none") }
    // This starts true only for an existing agenda that already has an end date.
    var hasUntil by rememberSaveable { mutableStateOf(agenda?.repeatUntil != null) }
    // Evaluated once at first composition, so a later start-date change does not move it;
    // plusMonths clamps, so a 31st whose third following month has 30 days becomes the 30th.
    var untilStr by rememberSaveable {
        mutableStateOf(agenda?.repeatUntil
            ?: (parseTanggal(dateStr) ?: hariIni()).plusMonths(3).toString())
    }
    var shared by rememberSaveable { mutableStateOf(agenda?.shared ?: false) }
    // A new agenda starts with a single reminder 60 minutes before.
    var reminders by rememberSaveable { mutableStateOf(agenda?.reminders ?: listOf(60)) }
    var note by rememberSaveable { mutableStateOf(agenda?.note ?: "") }

    // busy uses plain remember, so it resets to false if the form is recreated.
    var busy by remember { mutableStateOf(false) }
    // Holds a message per listed key plus a general one, which is passed to FormHost as
    // serverError.
    val errors = rememberFieldErrors("title", "starts_on", "start_time", "repeat", "repeat_until", "shared", "reminders", "note")
    val scope = rememberCoroutineScope()
    // This is the latest date either DateField allows; it is recomputed on each recomposition from
    // the device clock.
    val far = LocalDate.now().plusYears(10)

    fun submit() {
        errors.clear()
        if (title.isBlank()) { errors.reject("title", "Isi judul agendanya, mis. Bayar SPP."); return }
        // Plain string comparison orders correctly because both values are ISO yyyy-MM-dd strings
        // from LocalDate.toString. This check is needed even with the picker minimum, because the
        // start date can be moved past an end date already chosen.
        if (repeat != "none" && hasUntil && untilStr < dateStr) {
            errors.reject("repeat_until", "Tidak boleh sebelum tanggal agenda.")
            return
        }

        // Pengingat dikirim terurut.
        val body = AgendaPayload(
            title = title.trim(),
            note = note.trim().ifEmpty { null },
            startsOn = dateStr,
            startTime = if (allDay) null else time,
            repeat = repeat,
            repeatUntil = if (repeat != "none" && hasUntil) untilStr else null,
            shared = shared,
            reminders = reminders.sorted(),
        )
        // Set before launching so FormHost shows the busy state during the save.
        busy = true
        scope.launch {
            // submitAgendaResult receives the agenda being edited, null for a new one, and the payload;
            // its result feeds onSuccess or onFailure.
            container.repository.call { submitAgendaResult(this, agenda, body) }
                .onSuccess { saved ->
                    onDone(if (agenda == null) "Agenda ${saved.title} ${tanggal(saved.startsOn)} tersimpan."
                           else "Perubahan agenda ${saved.title} tersimpan.")
                }
                .onFailure { errors.fromServer(it) }
            // Runs after either outcome, so the form becomes usable again even after onDone.
            busy = false
        }
    }

    FormHost(
        title = if (agenda == null) "Agenda baru" else "Ubah agenda",
        onDismiss = onDismiss,
        onSubmit = ::submit,
        busy = busy,
        error = errors.general,
        subtitle = agenda?.title,
        submitLabel = if (agenda == null) "Simpan agenda" else "Simpan perubahan",
    ) {
        TextInput("Judul", title, { title = it; errors.touch("title") },
            placeholder = "mis. Bayar SPP, Servis motor, Arisan keluarga",
            error = errors.of("title"), maxLength = 120)

        // Sejajarkan atas.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The chosen date is stored back as an ISO string; weights 1.4 and 0.8 give the date
            // field the larger share of the row.
            DateField("Tanggal", LocalDate.parse(dateStr), { dateStr = it.toString(); errors.touch("starts_on") },
                modifier = Modifier.weight(1.4f), max = far, error = errors.of("starts_on"))
            // While allDay is on, the field shows an em dash and is disabled, but the stored time
            // is left unchanged.
            TimeField("Jam", if (allDay) "—" else time, { time = it; errors.touch("start_time") },
                modifier = Modifier.weight(0.8f), enabled = !allDay, error = errors.of("start_time"))
        }
        SwitchRow(
            "Sepanjang hari",
            "Tanpa jam; pengingat dihitung dari pukul 08.00.",
            allDay,
            onChecked = { allDay = it },
        )

        OptionField(
            "Ulangi", ULANGI, repeat,
            onSelect = { repeat = it; errors.touch("repeat") }, error = errors.of("repeat"),
            supporting = "Tidak diulang, setiap hari, minggu, bulan, atau tahun.",
        )
        // Hiding these controls keeps hasUntil and untilStr in state; submit still sends a null
        // repeatUntil while repeat is "none".
        if (repeat != "none") {
            SwitchRow("Berhenti pada tanggal tertentu",
                if (hasUntil) null else "Mati: berulang terus.",
                hasUntil, onChecked = { hasUntil = it })
            if (hasUntil) {
                // min stops the picker from going before the start date.
                DateField("Berhenti setelah", LocalDate.parse(untilStr),
                    { untilStr = it.toString(); errors.touch("repeat_until") },
                    min = LocalDate.parse(dateStr), max = far,
                    error = errors.of("repeat_until"))
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Untuk", style = MaterialTheme.typography.labelMedium, color = Kp.colors.ink)
            // Anggota biasa tak bisa memilih "semua" — dikunci pada pribadi, tanpa toggle.
            if (canShare) {
                SegmentedChoice(
                    options = listOf(false to "Saya sendiri", true to "Semua anggota"),
                    selected = shared,
                    onSelect = { shared = it; errors.touch("shared") },
                )
            }
            // A server error for "shared" replaces the explanatory text and switches its colour to
            // Kp.colors.bad.
            val info = errors.of("shared") ?: when {
                shared -> "Terlihat dan diingatkan ke semua anggota keluarga yang boleh melihat kalender."
                canShare -> "Agenda pribadi — hanya terlihat dan diingatkan ke Anda."
                else -> "Agenda pribadi — hanya terlihat dan diingatkan ke Anda. Agenda bersama dibuat Kepala keluarga atau Pasangan."
            }
            Text(info, style = MaterialTheme.typography.bodySmall,
                color = if (errors.of("shared") != null) Kp.colors.bad else Kp.colors.muted)
        }

        // Pengingat: maks. lima.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Pengingat", style = MaterialTheme.typography.labelMedium, color = Kp.colors.ink)
                Text("${reminders.size} dari paling banyak $MAKS_PENGINGAT dipilih",
                    style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each option is a minutes value with its chip label; selection is checked by
                // membership in reminders.
                PENGINGAT_OPSI.forEach { (menit, label) ->
                    val on = menit in reminders
                    // Once five are chosen, every unselected chip is disabled while selected ones
                    // stay clickable. For example, with five of the nine selected, the other four
                    // are disabled until one is removed.
                    val habis = reminders.size >= MAKS_PENGINGAT && !on
                    FilterChip(
                        selected = on,
                        enabled = !habis,
                        onClick = {
                            reminders = if (on) reminders - menit else reminders + menit
                            errors.touch("reminders")
                        },
                        label = { Text(label) },
                    )
                }
            }
            // A reminders error takes precedence; otherwise the text depends on whether any
            // reminder is chosen.
            val pesanInfo = errors.of("reminders")
                ?: if (reminders.isEmpty()) "Tanpa pengingat."
                   else "Sebelum agenda dimulai. Notifikasi dikirim ke HP."
            Text(pesanInfo, style = MaterialTheme.typography.bodySmall,
                color = if (errors.of("reminders") != null) Kp.colors.bad else Kp.colors.muted)
        }

        // Up to 500 characters on multiple lines; submit trims the note and sends null when it is
        // empty.
        TextInput("Catatan", note, { note = it; errors.touch("note") },
            placeholder = "mis. Tempat, yang perlu dibawa",
            error = errors.of("note"), maxLength = 500, singleLine = false)
    }
}

// Opsi pengingat (menit sebelum agenda) & batas maksimalnya.
private val PENGINGAT_OPSI = listOf(
    0 to "Tepat waktu",
    5 to "5 mnt",
    15 to "15 mnt",
    30 to "30 mnt",
    60 to "1 jam",
    120 to "2 jam",
    1440 to "1 hari",
    2880 to "2 hari",
    10080 to "1 minggu",
)
/**
 * Five of the nine options in PENGINGAT_OPSI may be chosen; this limit drives both the counter
 * text and the chip disabling.
 */
internal const val MAKS_PENGINGAT = 5

/**
 * The first value of each Option is what repeat stores and sends; code elsewhere in the form
 * compares against "none" to decide whether the end-date controls and repeatUntil apply.
 */
private val ULANGI = listOf(
    Option("none", "Tidak diulang"),
    Option("daily", "Setiap hari"),
    Option("weekly", "Setiap minggu"),
    Option("monthly", "Setiap bulan"),
    Option("yearly", "Setiap tahun"),
)
