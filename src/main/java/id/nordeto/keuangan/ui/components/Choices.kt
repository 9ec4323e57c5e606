/*
 * Compose building blocks for choice and status screens: radio-style cards, which RadioCardGroup
 * lays out from a list of Choice values, a shortcut grid whose tiles can carry a count badge or a
 * dot, a step header with segmented progress, and a notice card tinted by a Tone. None of them
 * holds state of its own. The caller passes the selection, the counts and the callbacks in and
 * gets clicks back. Colors come from Kp.colors, and badge digits merge the Num text style into
 * labelMedium.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/**
 * Pilihan berlabel dalam kartu-berborder (tanpa bar aksen kiri).
 * [icon]: ikon monokrom per opsi. [enabled] = false menonaktifkan pilihan
 * dan meredupkan judul.
 */
@Composable
fun RadioCard(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    hint: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
) {
    // A selected card gets the sunken fill and a 2.dp ink border, while an unselected one keeps
    // the surface fill and a 1.dp lineStrong border, so selection shows in both the fill and the
    // outline.
    val shape = RoundedCornerShape(16.dp)
    val bg = if (selected) Kp.colors.sunken else Kp.colors.surface
    // Modifier order matters here. Clip comes before background, border and selectable, so the
    // fill and the press ripple stay inside the rounded shape. Selectable comes before padding, so
    // the whole card, padding included, responds to taps.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(if (selected) 2.dp else 1.dp, if (selected) Kp.colors.ink else Kp.colors.lineStrong, shape)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = if (hint != null) Alignment.Top else Alignment.CenterVertically,
    ) {
        // When a hint is present the row aligns to the top, and the mark is nudged down 1.dp.
        // Without a hint everything is centered vertically and the mark gets no offset.
        RadioMark(selected, Modifier.padding(top = if (hint != null) 1.dp else 0.dp))
        icon?.let {
            Icon(it, contentDescription = null, modifier = Modifier.size(24.dp), tint = Kp.colors.ink)
        }
        // weight(1f) gives the text column all the width left after the mark and the optional
        // 24.dp icon.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // When enabled is false only the title dims to faint. The hint stays muted, and the
            // border and fill still follow selected.
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                color = if (enabled) Kp.colors.ink else Kp.colors.faint,
            )
            hint?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted) }
        }
    }
}

/** Grup pilihan kartu-radio tunggal dengan semantik selectableGroup. */
@Composable
fun <T> RadioCardGroup(
    options: List<Choice<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // selectableGroup marks the column as a single radio group for accessibility services.
    Column(
        modifier.fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each option is matched to selected with ==. Two options with equal values both show as
        // selected, and if no value matches, no card is marked. Cards built here never pass icon
        // or enabled, so they keep the defaults.
        options.forEach { opt ->
            RadioCard(
                title = opt.label,
                selected = opt.value == selected,
                onClick = { onSelect(opt.value) },
                hint = opt.hint,
            )
        }
    }
}

// ───────────────────────────────────────────────── TOMBOL IKON (pintasan dashboard) ─

/**
 * Grid pintasan: wadah DATAR (tanpa border/kartu) di atas permukaan.
 * Tiap tombol: kotak ikon monokrom di atas, label kecil di bawah, plus
 * indikator notifikasi merah bila perlu.
 *
 * SELURUH SEL grid adalah area-tekan (bukan hanya kotak ikonnya). Dibangun
 * manual dengan baris Row ketimbang LazyVerticalGrid sehingga tinggi grid
 * ikut konten.
 */
@Composable
fun IconTileGrid(
    tiles: List<IconTile>,
    modifier: Modifier = Modifier,
    columns: Int = 4,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(columns) splits the tiles into rows of at most columns items. For example, 6
        // tiles with 4 columns give rows of 4 and 2, and an empty list gives no rows. chunked
        // throws if columns is zero or negative.
        tiles.chunked(columns).forEach { rowTiles ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Every cell and every filler Spacer has weight 1f, so each slot gets 1/columns of
                // the row width. In the 2-tile row above, two Spacers take the empty slots, so
                // those tiles stay as wide as the ones in full rows.
                rowTiles.forEach { tile ->
                    IconTileCell(tile, Modifier.weight(1f))
                }
                // Isi sel kosong agar baris terakhir tetap sejajar kolomnya.
                repeat(columns - rowTiles.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun IconTileCell(tile: IconTile, modifier: Modifier) {
    // Line breaks in the label become spaces for the spoken description. When badge is non-null,
    // the count is appended with "mendesak". For example, a label "Tagihan\nBulan" with badge 3 is
    // read as "Tagihan Bulan, 3 mendesak".
    val descWithBadge = tile.badge?.let { "${tile.label.replace("\n", " ")}, $it mendesak" }
        ?: tile.label.replace("\n", " ")
    // The clickable sits after the clip, so its ripple is rounded. mergeDescendants with an
    // explicit contentDescription makes the cell read as one button. The icon passes a null
    // description, so it adds nothing of its own.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = tile.onClick)
            .semantics(mergeDescendants = true) { contentDescription = descWithBadge }
            .heightIn(min = 72.dp)
            .padding(horizontal = 2.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Area ikon sendiri, sejajar di SELURUH tombol: lencana notifikasi
        // menempel ke kotak ikon (bukan ke batas sel yang bisa bergeser karena
        // label 1-baris vs 2-baris di tombol yang bersebelahan).
        Box(Modifier.size(width = 60.dp, height = 48.dp), contentAlignment = Alignment.TopStart) {
            // The 44.dp icon box sits at the bottom center of the 60×48 area. This leaves room
            // above and to the right for the badge or dot to overlap its corner.
            Box(
                Modifier.align(Alignment.BottomCenter).size(44.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Kp.colors.sunken),
                contentAlignment = Alignment.Center,
            ) {
                Icon(tile.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Kp.colors.ink)
            }
            // A positive count takes priority over dot. A null, zero or negative badge shows the
            // plain dot only when dot is true, and otherwise shows nothing.
            if (tile.badge != null && tile.badge > 0) {
                val n = tile.badge
                // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7".
                val label = if (n > 99) "99+" else n.toString()
                // The modifiers build the pill from the outside in. First comes a 2.dp
                // surface-colored ring, then 2.dp of padding, then a clipped red fill at least
                // 18.dp wide with 5.dp of side padding. A longer label such as "99+" therefore
                // stretches the pill sideways instead of shrinking the text.
                Text(
                    label,
                    style = MaterialTheme.typography.labelMedium.merge(Num),
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.TopEnd).offset(x = (-2).dp, y = 0.dp)
                        .border(2.dp, Kp.colors.surface, CircleShape)
                        .padding(2.dp).clip(CircleShape).background(Kp.colors.bad)
                        .widthIn(min = 18.dp)
                        .padding(horizontal = 5.dp),
                    color = Kp.colors.onBad,
                )
            } else if (tile.dot) {
                // Titik notifikasi tanpa angka.
                Box(
                    Modifier
                        .align(Alignment.TopEnd).offset(x = (-4).dp, y = 2.dp)
                        .size(14.dp).clip(CircleShape).background(Kp.colors.surface)
                        .padding(2.dp).clip(CircleShape).background(Kp.colors.bad),
                )
            }
        }
        // The gap below the icon area is fixed at 6.dp. The label under it wraps to at most two
        // lines and is ellipsized after that.
        Spacer(Modifier.height(6.dp))
        // Maksimal 2 baris; sisanya dipotong elipsis.
        Text(
            tile.label,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            color = Kp.colors.ink,
            maxLines = 2,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ───────────────────────────────────────────────── HEADER LANGKAH ──

/** Judul langkah + progres segmen.
 *  Judul (kiri) dan "Langkah i dari n" (kanan) TERPISAH dari indikator segmen. */
@Composable
fun StepHeader(title: String, step: Int, total: Int, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Baris atas: judul mengambil sisa lebar, "Langkah i dari n" di kanan.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the leftover width, so the step counter on the right
            // is never pushed out. A long title wraps instead.
            Text(title,
                style = MaterialTheme.typography.titleMedium,
                color = Kp.colors.ink,
                modifier = Modifier.weight(1f))
            // step and total are printed exactly as given, with no range check.
            Text("Langkah $step dari $total",
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted)
        }
        // Indikator segmen di bawah: segmen sebelum langkah aktif terisi ink.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Segment i is filled when i < step, so step behaves as a 1-based count. For example,
            // step 2 of 4 fills segments 0 and 1. Step 0 fills none, any step of total or more
            // fills all, and a total of 0 draws no segments.
            repeat(total) { i ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(if (i < step) Kp.colors.ink else Kp.colors.line)
                )
            }
        }
    }
}

// ───────────────────────────────────────────────── KARTU PEMBERITAHUAN ──

/**
 * Kartu pemberitahuan: kotak ikon berlatar warna lembut nada, judul,
 * teks opsional, dan aksi opsional di slot bawah. Konten dirata-kiri.
 */
@Composable
fun NoticeCard(
    title: String,
    text: String?,
    icon: ImageVector,
    tone: Tone = Tone.Bad,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    // toneColors is destructured into a soft color for the icon box background and a strong color
    // for the icon tint.
    val (soft, strong) = toneColors(tone)
    // The card clips and draws a border but sets no background, so whatever lies behind it shows
    // through inside the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, Kp.colors.line), RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(soft),
                contentAlignment = Alignment.Center,
            ) {
                // Nada netral memakai ink untuk ikon.
                val iconTint = if (tone == Tone.Neutral) Kp.colors.ink else strong
                // The Neutral tone always tints the icon ink and ignores the strong color. Every
                // other tone uses the strong color.
                Icon(icon, null, Modifier.size(24.dp), iconTint)
            }
            // weight(1f) lets the title and the optional text take the width beside the 40.dp icon
            // box, so they wrap there.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
                if (text != null) {
                    Text(text, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted)
                }
            }
        }
        // The action slot is drawn last, below the icon and text row, aligned to the start and
        // spaced 12.dp from the row. A null action leaves no gap.
        action?.invoke()
    }
}
