/*
 * Turns calendar items into small visual marks and provides Indonesian date formatters and
 * reminder labels. markOf picks one mark per item by a fixed priority. marksOf reduces a day's
 * items to at most three distinct marks, in Mark's declaration order. MarkShape draws each mark
 * with its own size, shape and theme colour. Reminder offsets are kept as minutes paired with
 * labels, and teksPengingat reads that table to describe an offset.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.CalendarItem
import id.nordeto.keuangan.ui.theme.Kp
import java.time.format.DateTimeFormatter
import java.util.Locale

// Senin sebagai awal pekan.
private val HARI = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

internal val indonesia = Locale("id", "ID")

private val hariTanggal = DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", indonesia)

private val hariSingkat = DateTimeFormatter.ofPattern("EEE, d MMM", indonesia)

private val hariLisan = DateTimeFormatter.ofPattern("EEEE d MMMM", indonesia)

// Pilihan pengingat: jumlah menit sebelum mulai beserta labelnya.
val PILIHAN_PENGINGAT = listOf(
  0 to "Saat mulai",
  10 to "10 menit",
  30 to "30 menit",
  60 to "1 jam",
  120 to "2 jam",
  1440 to "1 hari",
  2880 to "2 hari",
  4320 to "3 hari",
  10080 to "1 minggu",
)

/**
 * Zero returns early, so it never gets the "sebelumnya" suffix. A listed offset uses its label,
 * e.g. 60 gives "1 jam sebelumnya". An unlisted offset falls back to minutes, e.g. 45 gives "45
 * menit sebelumnya".
 */
fun teksPengingat(menit: Int): String {
  if (menit == 0) return "Saat mulai"
  val dikenal = PILIHAN_PENGINGAT.firstOrNull { it.first == menit }
  val dengan = dikenal?.second ?: "$menit menit"
  return "$dengan sebelumnya"
}

// Lewat didahulukan, lalu Selesai, baru jenis item.
internal fun markOf(item: CalendarItem): Mark = when {
  item.overdue -> Mark.Lewat
  item.settled -> Mark.Selesai
  item.isAgenda -> Mark.Agenda
  item.kind == "bill" -> Mark.Tagihan
  else -> Mark.Cicilan
}

internal fun marksOf(items: List<CalendarItem>): List<Mark> {
  // The set removes duplicates, so several items of one kind give a single mark. Filtering
  // Mark.entries then orders the marks by declaration order, not by item order.
  val kecuali = items.map(::markOf).toSet()
  var tanda = Mark.entries.filter { it in kecuali }
  // Paling banyak tiga tanda; bila lebih dari tiga, Selesai dibuang lebih dulu.
  if (tanda.size > 3) tanda = tanda - Mark.Selesai
  // With all five marks present, dropping Selesai leaves four and take(3) cuts the last one in
  // declaration order. With four marks that exclude Selesai, take(3) alone cuts one.
  return tanda.take(3)
}

// Setiap tanda punya bentuk dan warna sendiri.
@Composable
internal fun MarkShape(mark: Mark) {
  when (mark) {
    Mark.Agenda -> Box(Modifier.size(8.dp).clip(CircleShape).background(Kp.colors.ink))
    Mark.Tagihan -> Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(Kp.colors.accent))
    Mark.Cicilan -> Box(Modifier.size(width = 14.dp, height = 6.dp).clip(RoundedCornerShape(3.dp)).background(Kp.colors.ink))
    Mark.Lewat -> Icon(Icons.Outlined.WarningAmber, contentDescription = null, modifier = Modifier.size(14.dp), tint = Kp.colors.bad)
    Mark.Selesai -> Box(Modifier.size(14.dp).clip(CircleShape).background(Kp.colors.good), contentAlignment = Alignment.Center) {
      Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(10.dp), tint = Kp.colors.surface)
    }
  }
}

// Urutan tanda pada legenda.
internal val URUT_LEGENDA = listOf(Mark.Agenda, Mark.Tagihan, Mark.Cicilan, Mark.Lewat, Mark.Selesai)
