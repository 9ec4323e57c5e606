/*
 * Small display building blocks drawn with Kp theme colors: cards and panels, stat tiles, section
 * headers, info notes, status pills, icon badges, initial avatars and a progress line. toneColors
 * turns a Tone into a soft fill and a strong foreground, which StatusPill and IconBadge share;
 * both replace the neutral foreground with ink. ProgressLine clamps and NaN-guards its inputs
 * before drawing on a Canvas, and it reports the same clamped value as progress semantics. Avatar
 * takes its letters from inisial and scales its font with the circle size.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.nordeto.keuangan.ui.inisial
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/**
 * Warna (lembut, kuat) per nada: lembut untuk latar kotak/pil, kuat untuk ikon dan teks.
 * Nada netral: sunken + muted.
 */
@Composable
fun toneColors(tone: Tone): Pair<Color, Color> = when (tone) {
    // Neutral's strong color is muted; components that put text or icons on the sunken fill swap
    // it for ink to keep it readable.
    Tone.Neutral -> Kp.colors.sunken to Kp.colors.muted
    Tone.Accent -> Kp.colors.accentSoft to Kp.colors.accent
    Tone.Good -> Kp.colors.goodSoft to Kp.colors.good
    Tone.Warn -> Kp.colors.warnSoft to Kp.colors.warn
    Tone.Bad -> Kp.colors.badSoft to Kp.colors.bad
    Tone.Info -> Kp.colors.infoSoft to Kp.colors.info
}

/** Kartu lembut: latar sunken tanpa garis, isi bertumpuk dengan jarak 8dp. */
@Composable
fun SoftCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the sunken fill follows the rounded medium shape; padding
    // comes last so the 16dp sits inside the fill.
    Column(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .background(Kp.colors.sunken)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Panel: permukaan surface bergaris line, untuk bagian yang berdiri sendiri. */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The border is drawn on the same medium shape used for the clip, so the outline follows the
    // rounded corners of the surface fill.
    Column(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .background(Kp.colors.surface)
            .border(BorderStroke(1.dp, Kp.colors.line), MaterialTheme.shapes.medium)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** Kartu angka kecil: label di atas, nominal di bawah. */
@Composable
fun StatCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    valueColor: Color = Kp.colors.ink,
) {
    // StatCard has a border but no background, so whatever lies behind it shows through.
    Column(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .border(BorderStroke(1.dp, Kp.colors.line), MaterialTheme.shapes.medium)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Num is merged into titleMedium. The value has no ellipsis, so a value wider than the
        // card is cut off at the edge instead of ending in "…".
        Text(value, style = MaterialTheme.typography.titleMedium.merge(Num), color = valueColor, maxLines = 1)
    }
}

/** Judul bagian, dengan aksi teks opsional di kanan (mis. "Lihat semua"). */
@Composable
fun SectionTitle(
    text: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier.fillMaxWidth().heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width left over, which pushes the action button to
        // the right edge.
        Text(text, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink, modifier = Modifier.weight(1f))
        // The button needs both a label and a callback; if either one is null, only the title is
        // shown.
        if (actionLabel != null && onAction != null) {
            // Only horizontal padding of 8dp is given, which replaces the text button's default
            // padding and makes the action tighter.
            KpTextButton(onClick = onAction, contentPadding = PaddingValues(horizontal = 8.dp)) { Text(actionLabel) }
        }
    }
}

/** Pelat keterangan: ikon kecil + teks di atas latar sunken. Untuk catatan yang tidak mendesak. */
@Composable
fun InfoPlate(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = Icons.Outlined.Info,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(Kp.colors.sunken)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With a null icon only the text is shown; a null contentDescription leaves the icon out
        // of accessibility.
        icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(20.dp), tint = Kp.colors.muted) }
        Text(text, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink, modifier = Modifier.weight(1f))
    }
}

/** Pil status kecil berwarna nada, dengan ikon opsional. */
@Composable
fun StatusPill(text: String, tone: Tone, icon: ImageVector? = null) {
    // soft fills the pill; strong is used for text and icon, except for Neutral, which uses ink.
    val (soft, strong) = toneColors(tone)
    // Neutral pills use ink text so they stay readable on the sunken fill.
    val ink = if (tone == Tone.Neutral) Kp.colors.ink else strong
    // RoundedCornerShape(50) is 50 percent of the height, so both ends stay fully round whatever
    // the pill's height.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(soft)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(14.dp), tint = ink) }
        Text(text, style = MaterialTheme.typography.labelSmall, color = ink, maxLines = 1)
    }
}

/** Kotak ikon 40dp berlatar warna lembut nada (seperti di [NoticeCard]). */
@Composable
fun IconBadge(icon: ImageVector, tone: Tone) {
    // Same tone rule as StatusPill: the soft color is the fill, and the strong color tints the
    // icon unless the tone is Neutral.
    val (soft, strong) = toneColors(tone)
    // A 24dp icon centered in a 40dp box leaves 8dp on every side.
    Box(
        Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(soft),
        contentAlignment = Alignment.Center,
    ) {
        // Nada netral memakai ink untuk ikon.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = if (tone == Tone.Neutral) Kp.colors.ink else strong)
    }
}

/** Lingkaran inisial nama; [me] (pengguna sendiri) diisi accent. */
@Composable
fun Avatar(name: String, size: Dp = 40.dp, me: Boolean = false) {
    // me = true gives an accent fill with onAccent text; otherwise the fill is sunken and the text
    // is ink.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (me) Kp.colors.accent else Kp.colors.sunken),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 38% of the circle's size value: 40dp gives 15.2sp and 24dp gives about
        // 9.1sp. maxLines = 1 keeps the initials on one line.
        Text(
            inisial(name),
            color = if (me) Kp.colors.onAccent else Kp.colors.ink,
            fontSize = (size.value * 0.38f).sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Garis kemajuan: lintasan sunken diisi [color] sebesar [progress] (0..1). [pace] menandai
 * kemajuan yang wajar hari ini dengan garis tegak [paceColor].
 */
@Composable
fun ProgressLine(
    progress: Float,
    color: Color,
    pace: Float? = null,
    paceColor: Color = Kp.colors.lineStrong,
) {
    // A zero plan divides to NaN or infinity; both are drawn as bounded values.
    val p = if (progress.isNaN()) 0f else progress.coerceIn(0f, 1f)
    // The track color is read during composition; the draw block below only uses the captured
    // values.
    val track = Kp.colors.sunken
    // The canvas is 12dp tall and full width; the semantics report the clamped p in 0..1, so
    // accessibility reads the same value that is drawn.
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(12.dp)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(p, 0f..1f) },
    ) {
        // An 8dp bar is centered in the 12dp canvas, so top = 2dp; at density 2 that is 24px high,
        // a 16px bar and top = 4px.
        val bar = 8.dp.toPx()
        val top = (size.height - bar) / 2
        // The corner radius is half the bar height, which gives fully round ends.
        val radius = CornerRadius(bar / 2)
        drawRoundRect(track, topLeft = Offset(0f, top), size = Size(size.width, bar), cornerRadius = radius)
        // Nothing is filled when p is 0, so an empty plan shows only the track.
        if (p > 0f) {
            // The fill width is the full width times p; for example, 300px wide with p = 0.25
            // draws 75px.
            drawRoundRect(color, topLeft = Offset(0f, top), size = Size(size.width * p, bar), cornerRadius = radius)
        }
        // A NaN pace draws no marker at all, unlike progress, which turns NaN into 0. An
        // out-of-range pace is pinned to an edge, so 1.4 draws at the right end.
        pace?.takeIf { !it.isNaN() }?.let {
            val x = size.width * it.coerceIn(0f, 1f)
            // The marker spans the whole 12dp height, so it stands 2dp above and below the 8dp
            // bar; its stroke is 2dp wide.
            drawLine(paceColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 2.dp.toPx())
        }
    }
}
