/*
 * Draws one tappable list row for a calendar item that is settled, skipped or closed, with the
 * icon, texts and amount all tinted in the muted color. A kind of "bill" picks the repeat icon and
 * a fixed subtitle, while any other kind uses the handshake icon and the item's own subtitle. The
 * status string picks the label and tone of the status line, and the amount is signed only when
 * the direction is "in". Tapping anywhere on the row calls onOpen.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.rupiahBertanda
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

@Composable
internal fun SettledRow(item: CalendarItem, onOpen: () -> Unit) {
    // Only the exact string "in" counts as incoming; any other direction formats the amount
    // unsigned.
    val masuk = item.direction == "in"
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).heightIn(min = 76.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Kp.colors.sunken),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (item.kind == "bill") Icons.Outlined.EventRepeat else Icons.Outlined.Handshake,
                null,
                Modifier.size(24.dp),
                tint = Kp.colors.muted,
            )
        }
        // weight(1f) gives this column the width left after the icon and amount, so a long title
        // wraps to two lines and then ellipsizes instead of pushing the amount off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = Kp.colors.muted,
            )
            // listOfNotNull drops a null subtitle or installment, so a bill with installment "2/6"
            // reads "Tagihan rutin · 2/6", and a non-bill with neither gives an empty line.
            Text(
                listOfNotNull(
                    if (item.kind == "bill") "Tagihan rutin" else item.subtitle,
                    item.installment,
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted, maxLines = 1,
            )
            // Any status other than "skipped" or "closed" falls through to the Lunas label.
            when (item.status) {
                "skipped" -> KwStatusLine("Dilewati", KwTone.Dilewati)
                "closed" -> KwStatusLine("Ditutup", KwTone.Netral)
                else -> KwStatusLine("Lunas", KwTone.Lunas)
            }
        }
        // A skipped item keeps its amount visible but struck through, matching its Dilewati label.
        Text(
            if (masuk) rupiahBertanda(item.amount, "in") else rupiah(item.amount),
            style = MaterialTheme.typography.titleMedium.merge(Num),
            color = Kp.colors.muted,
            textDecoration = if (item.status == "skipped") TextDecoration.LineThrough else null,
        )
    }
}
