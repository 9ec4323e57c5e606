/*
 * Loads the calendar items for a date grid and draws three calendar pieces: a due row for an open
 * bill or debt installment, the detail body of an agenda, and the body behind
 * CalendarItemRowRestart. calendarItemRow may swap an agenda item's status to match isDone, then
 * hands the item to CalendarRow. CalendarRow sends agenda items to AgendaRow, turns open dues into
 * a DueItem for DueRow, and sends settled items to SettledRow. loadCalendarItems asks for the span
 * from the grid's first to its last day, so the day list must not be empty, or first() throws.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.data.DueItem
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.rupiahBertanda
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.tanggalJam
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import java.time.LocalDate

/** Items of the calendar for the whole grid, from its first to its last day. */
internal suspend fun KeuanganApi.loadCalendarItems(days: List<LocalDate>): List<CalendarItem> =
    calendar(days.first().toString(), days.last().toString()).data.items

/** An open bill period or debt installment: what, when, how much, and the pay button. */
@Composable
internal fun DueRow(item: DueItem, canPay: Boolean, onPay: () -> Unit, compact: Boolean) {
    // Only the exact direction "in" counts as incoming; any other value is drawn as outgoing. This
    // one flag sets the signed amount, the green colour and the "Terima" label in place of
    // "Bayar".
    val masuk = item.direction == "in"
    // compact picks a 56 dp minimum height and 8 dp vertical padding, otherwise 76 dp and 12 dp;
    // CalendarRow always passes false.
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (compact) 56.dp else 76.dp)
            .padding(horizontal = 16.dp, vertical = if (compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Kp.colors.sunken),
            contentAlignment = Alignment.Center,
        ) {
            // Only source "bill" gets the repeat icon; every other source, such as a debt, gets
            // the handshake icon.
            Icon(
                if (item.source == "bill") Icons.Outlined.EventRepeat else Icons.Outlined.Handshake,
                null,
                Modifier.size(24.dp),
                tint = Kp.colors.ink,
            )
        }
        // weight(1f) gives the text column all the width that is left over, so the amount column
        // on the right keeps its natural width.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                color = Kp.colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle and a null installment are dropped before joining, so with no
            // installment the line is just the subtitle; with both missing the line is still
            // emitted, empty.
            Text(
                listOfNotNull(item.subtitle.takeIf { it.isNotBlank() }, item.installment).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
                maxLines = 1,
            )
            // The status line's wording comes from the due date, and its tone comes from the due
            // date together with the overdue flag.
            KwStatusLine(kwKataJatuhTempo(item.dueOn), kwNadaTanggal(item.dueOn, item.overdue))
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Incoming amounts go through rupiahBertanda with "in", outgoing ones through plain
            // rupiah.
            Text(
                if (masuk) rupiahBertanda(item.amount, "in") else rupiah(item.amount),
                style = MaterialTheme.typography.titleMedium.merge(Num),
                color = if (masuk) Kp.colors.good else Kp.colors.ink,
            )
            // Without canPay the row still shows, only the pay button is left out.
            if (canPay) {
                KpButton(onClick = onPay, small = true) { Text(if (masuk) "Terima" else "Bayar") }
            }
        }
    }
}

/** Isi detail agenda: waktu, pengulangan, pengingat, catatan, lalu ubah/hapus. */
@Composable
internal fun AgendaBody(
    agenda: Agenda,
    occurrence: CalendarItem,
    canEdit: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SoftCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(tanggalRelatif(occurrence.date), style = MaterialTheme.typography.titleLarge, color = Kp.colors.ink)
                // The occurrence's own time wins over the agenda's start time, and colons become
                // dots, so "09:30" shows as "Pukul 09.30"; when both are null the line reads
                // "Sepanjang hari".
                val waktu = (occurrence.time ?: agenda.startTime)?.replace(':', '.')?.let { "Pukul $it" } ?: "Sepanjang hari"
                Text(waktu, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted)
                // "none" marks a one-off agenda, so no repeat line is shown.
                if (agenda.repeat != "none") {
                    // A blank repeat label and a missing end date are dropped, so with neither
                    // present an empty line is still drawn.
                    Text(
                        listOfNotNull(
                            agenda.repeatLabel.ifBlank { null },
                            agenda.repeatUntil?.let { "sampai ${tanggal(it)}" },
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Kp.colors.ink,
                    )
                }
                // Missing doneBy or doneAt parts are dropped, so the line can be just "Selesai".
                if (occurrence.done) {
                    KwStatusLine(
                        listOfNotNull("Selesai", occurrence.doneBy, occurrence.doneAt?.let { tanggalJam(it) })
                            .joinToString(" · "),
                        KwTone.Lunas,
                    )
                }
            }
        }
        Text("Pengingat", style = MaterialTheme.typography.labelMedium, color = Kp.colors.ink)
        // Reminders are sorted by minutes ascending before labelling, so [60, 0, 10] shows as
        // "Saat mulai, 10 menit sebelumnya, 1 jam sebelumnya".
        Text(
            if (agenda.reminders.isEmpty()) "Tanpa pengingat"
            else agenda.reminders.sorted().joinToString(", ") { teksPengingat(it) },
            style = MaterialTheme.typography.bodyMedium,
            color = Kp.colors.muted,
        )
        Text(
            listOfNotNull(
                if (agenda.shared) "Untuk semua anggota" else "Hanya untuk pembuatnya",
                agenda.createdBy?.let { "dibuat oleh $it" },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
        // The heading and the note show only when the note is non-null and not blank.
        agenda.note?.takeIf { it.isNotBlank() }?.let {
            Text("Catatan", style = MaterialTheme.typography.labelMedium, color = Kp.colors.ink)
            Text(it, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink)
        }
        // Both buttons are gated by canEdit; the leading spaces in the labels keep the text off
        // the icon.
        if (canEdit) {
            KpOutlinedButton(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.Edit, null, Modifier.size(18.dp))
                Text("  Ubah agenda")
            }
            KpOutlinedButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.Delete, null, Modifier.size(18.dp), tint = Kp.colors.bad)
                Text("  Hapus agenda", color = Kp.colors.bad)
            }
        }
    }
}

/**
 * Body of [CalendarItemRowRestart]: one calendar row run with the given composer. A done agenda
 * shows as done; rows of other days show their date.
 */
internal fun calendarItemRow(
    item: CalendarItem,
    canEdit: Boolean,
    isDone: Boolean,
    isToday: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onToggle: () -> Unit,
    changed: Int,
    composer: Composer,
    force: Int,
) {
    // Only agenda items whose isDone differs from item.done are copied, with status set to "done"
    // or "open", so the row shows isDone; every other item passes through unchanged.
    val shown = if (item.isAgenda && isDone != item.done) item.copy(status = if (isDone) "done" else "open") else item
    // showDate is !isToday; canEdit serves as both canMark and canPay, and onEdit as both onPay
    // and onOpen.
    val body: @Composable () -> Unit = {
        CalendarRow(shown, !isToday, canEdit, canEdit, onToggle, onEdit, onEdit)
    }
    // The lambda is called through its (Composer, Int) function type so it runs in the supplied
    // composer, with changed and force joined by bitwise or as its flags.
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, changed or force)
}
