/*
 * Renders one calendar entry as a tappable agenda row and provides a relative date label helper.
 * AgendaRow shows either a completion toggle or an icon badge, then the title, a time line, a
 * status line for done items, a shared/private pill and a chevron. Tapping the row calls onOpen,
 * while the toggle reports through onToggle. Dates are parsed with parseTanggal, and each
 * formatter falls back to the raw string when parsing fails.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.components.IconBadge
import id.nordeto.keuangan.ui.components.StatusPill
import id.nordeto.keuangan.ui.components.Tone
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.tanggalJam
import id.nordeto.keuangan.ui.theme.Kp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Zona dan format tanggal panjang seperti di Format.kt.
private val WIB = java.time.ZoneId.of("Asia/Jakarta")

/**
 * Full weekday, day, month and year. Used by tanggalRelatif for dates more than one day away from
 * today.
 */
private val tanggalPanjang = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", indonesia)

/** Label tanggal relatif (Hari ini / Besok / Kemarin), selain itu tanggal panjang. */
internal fun tanggalRelatif(date: String): String {
    // Unparseable input comes back unchanged rather than throwing.
    val d = parseTanggal(date) ?: return date
    // "Today" is taken in the Jakarta zone, not the device zone, so the label stays consistent
    // near midnight on devices set elsewhere.
    val today = LocalDate.now(WIB)
    return when (d) {
        today -> "Hari ini"
        today.plusDays(1) -> "Besok"
        today.minusDays(1) -> "Kemarin"
        else -> d.format(tanggalPanjang)
    }
}

/**
 * Shorter than tanggalPanjang because it shares a line with the time and subtitle.
 */
private val hariSingkat = DateTimeFormatter.ofPattern("EEE, d MMM", indonesia)

@Composable
internal fun AgendaRow(
    item: CalendarItem,
    showDate: Boolean,
    canMark: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    // The whole row is the click target for onOpen. The start inset shrinks to 8dp when the toggle
    // leads the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .heightIn(min = 76.dp)
            .padding(start = if (canMark) 8.dp else 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only rows the caller allows to be marked get the toggle. Other rows show a badge whose
        // icon depends on whether repeat is anything but "none".
        if (canMark) {
            DoneToggle(item.done, item.title, onToggle)
        } else {
            IconBadge(
                if (item.repeat != "none") Icons.Outlined.EventRepeat else Icons.Outlined.Event,
                Tone.Neutral,
            )
            Spacer(Modifier.width(4.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                color = if (item.done) Kp.colors.muted else Kp.colors.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A null time means an all-day item. For example, "08:30" becomes "pukul 08.30".
            val waktu = item.time?.replace(':', '.')?.let { "pukul $it" } ?: "sepanjang hari"
            // Bila showDate, tanggal singkat ditaruh di depan waktu.
            val baris = if (showDate) {
                val tgl = parseTanggal(item.date)?.format(hariSingkat) ?: item.date
                "$tgl · $waktu"
            } else {
                // Without a date prefix the phrase starts the line, so "pukul 08.30" becomes
                // "Pukul 08.30".
                waktu.replaceFirstChar { it.uppercase() }
            }
            // A null or blank subtitle is dropped, so the line never ends with a dangling " · ".
            Text(
                listOfNotNull(baris, item.subtitle?.takeIf { it.isNotBlank() })
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Done items get an extra line with the time they were marked. This matches the muted
            // title colour above.
            if (item.done) {
                KwStatusLine("Selesai · ditandai ${tanggalJam(item.doneAt)}", KwTone.Lunas)
            }
        }
        // The pill always appears and shows either "Bersama" or "Pribadi".
        SharePill(item.shared)
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(20.dp), tint = Kp.colors.muted)
    }
}

/**
 * Maps the shared flag to a neutral pill, using a group icon for shared items and a lock for
 * private ones.
 */
@Composable private fun SharePill(shared: Boolean) {
    StatusPill(
        if (shared) "Bersama" else "Pribadi", Tone.Neutral,
        if (shared) Icons.Outlined.Groups else Icons.Outlined.Lock,
    )
}
