/*
 * Turns the current subscription state into an optional ribbon model and draws it. ribbonOf
 * chooses one of three levels by priority (read-only or expired, then grace, then expiring with
 * known days left), and canManage decides the action label and whether the ribbon is clickable.
 * LocalRibbon carries that Ribbon? down the tree with a null default. The screen-level
 * SubscriptionRibbon reads it and filters by level against the root and hub flags. It then hands
 * off to the overload that picks colours, icon and action style per level.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Subscription
import id.nordeto.keuangan.ui.tanggalSingkat
import id.nordeto.keuangan.ui.theme.Kp

private const val HUBUNGI = "Hubungi Kepala keluarga untuk memperpanjang."

/** Pita untuk kondisi langganan saat ini; null bila tidak ada yang perlu ditampilkan. */
fun ribbonOf(
  state: Subscription?,
  readOnly: Boolean,
  canManage: Boolean,
  onOpen: () -> Unit,
): Ribbon? {
  // The label is null for users who cannot manage. Otherwise a pending invoice beats trial, which
  // beats renewal: for example, a trial with a pending invoice gets "Lihat tagihan".
  val aksiUtama = when {
    !canManage -> null
    state?.pendingInvoice != null -> "Lihat tagihan"
    state?.isTrial == true -> "Pilih paket"
    else -> "Perpanjang"
  }
  // Non-managers get no click handler, so the renderer falls back to the non-clickable Surface.
  val navigasi = onOpen.takeIf { canManage }
  // Branch order sets the priority: readOnly or an expired status wins even when the state is also
  // expiring or in grace. A null state with readOnly false reaches else and yields null.
  return when {
    readOnly || state?.status == "expired" -> Ribbon(
      level = RibbonLevel.ReadOnly,
      title = "Langganan berakhir",
      text = when {
        !canManage -> "Data hanya bisa dibaca. Hubungi Kepala keluarga untuk memperpanjang."
        state?.pendingInvoice != null -> "Tagihan langganan menunggu pembayaran."
        else -> "Data hanya bisa dibaca."
      },
      action = aksiUtama,
      onAction = navigasi,
    )
    state?.status == "grace" -> {
      // Inside this branch, state is non-null because the status comparison matched. For example,
      // daysLeft -2 and graceDays 7 give 5, which renders "5 hari lagi". A sum of 0 or below gives
      // the last-day text, and a null daysLeft gives the generic sentence.
      val sisaTenggang = state.daysLeft?.plus(state.graceDays)
      val hari = when {
        sisaTenggang == null -> "Masih bisa mencatat selama masa tenggang."
        sisaTenggang <= 0 -> "Hari ini terakhir bisa mencatat."
        else -> "Masih bisa mencatat $sisaTenggang hari lagi."
      }
      Ribbon(
        level = RibbonLevel.Grace,
        title = state.endsOn?.let { "Langganan habis ${tanggalSingkat(it)}" }
          ?: "Langganan lewat tanggal berakhir",
        text = if (canManage) hari else "$hari $HUBUNGI",
        action = aksiUtama,
        onAction = navigasi,
      )
    }
    // This branch applies only when daysLeft is known. A value of 0 renders "hari ini" and 3
    // renders "3 hari lagi".
    state?.expiring == true && state.daysLeft != null -> {
      val waktu = when (state.daysLeft) {
        0 -> "hari ini"
        else -> "${state.daysLeft} hari lagi"
      }
      Ribbon(
        level = RibbonLevel.Soon,
        title = (if (state.isTrial) "Masa coba berakhir " else "Langganan berakhir ") + waktu,
        text = when {
          !canManage -> HUBUNGI
          state.pendingInvoice != null -> "Tagihan langganan menunggu pembayaran."
          else -> null
        },
        action = aksiUtama,
        onAction = navigasi,
      )
    }
    else -> null
  }
}

/** Pita langganan yang berlaku; null bila tidak ada yang perlu ditampilkan. */
val LocalRibbon: ProvidableCompositionLocal<Ribbon?> = staticCompositionLocalOf { null }

/** Pita dari [LocalRibbon]: baca-saja selalu tampil, masa tenggang hanya di layar akar, segera berakhir hanya di hub. */
@Composable
fun SubscriptionRibbon(
  root: Boolean,
  hub: Boolean,
  modifier: Modifier = Modifier,
) {
  // With no ribbon provided, nothing is composed.
  val r = LocalRibbon.current ?: return
  // Read-only always shows, while grace needs root and soon needs hub. A grace ribbon on a
  // non-root screen is therefore hidden even when hub is true.
  val tampil = when (r.level) {
    RibbonLevel.ReadOnly -> true
    RibbonLevel.Grace -> root
    RibbonLevel.Soon -> hub
  }
  if (tampil) SubscriptionRibbon(r, modifier)
}

@Composable
fun SubscriptionRibbon(
  ribbon: Ribbon,
  modifier: Modifier = Modifier,
) {
  // Read-only uses the hero palette with its own on-hero text colours; the other two levels share
  // ink for the title.
  val colors = Kp.colors
  val container = when (ribbon.level) {
    RibbonLevel.ReadOnly -> colors.hero
    RibbonLevel.Grace -> colors.accentSoft
    RibbonLevel.Soon -> colors.sunken
  }
  val content = when (ribbon.level) {
    RibbonLevel.ReadOnly -> colors.onHero
    else -> colors.ink
  }
  val supporting = when (ribbon.level) {
    RibbonLevel.ReadOnly -> colors.onHeroMuted
    RibbonLevel.Grace -> colors.ink
    RibbonLevel.Soon -> colors.muted
  }
  val pad = 12.dp
  // The content is held in one lambda so that both Surface branches below render identical
  // content.
  val body: @Composable () -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(pad),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(pad),
    ) {
      when (ribbon.level) {
        RibbonLevel.Soon -> Icon(
          Icons.Outlined.Schedule,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = colors.ink,
        )
        RibbonLevel.Grace -> Icon(
          Icons.Outlined.WarningAmber,
          contentDescription = "Peringatan",
          modifier = Modifier.size(24.dp),
          tint = colors.accentStrong,
        )
        RibbonLevel.ReadOnly -> Icon(
          Icons.Outlined.Lock,
          contentDescription = "Baca-saja",
          modifier = Modifier.size(24.dp),
          tint = colors.onHero,
        )
      }
      // weight(1f) lets the text column take the leftover width, which pushes the action to the
      // trailing edge.
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
          ribbon.title,
          style = MaterialTheme.typography.titleMedium,
          color = content,
        )
        ribbon.text?.let { text ->
          Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            color = supporting,
          )
        }
      }
      // Soon shows the action as plain accent text at minimum control height. Grace and read-only
      // use a filled pill, and read-only's pill reverses the hero colours.
      ribbon.action?.let { action ->
        when (ribbon.level) {
          RibbonLevel.Soon -> Box(
            modifier = Modifier.heightIn(min = compactControlHeight),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              action,
              style = MaterialTheme.typography.labelLarge,
              color = colors.accent,
            )
          }
          RibbonLevel.Grace -> RibbonAction(action, colors.ink, colors.canvas)
          RibbonLevel.ReadOnly -> RibbonAction(action, colors.onHero, colors.hero)
        }
      }
    }
  }
  val clickable = ribbon.onAction
  // Only the overload with onClick is clickable. Both branches draw the accent border for Grace
  // alone.
  if (clickable != null) {
    Surface(
      onClick = clickable,
      modifier = modifier.fillMaxWidth(),
      shape = controlShape,
      color = container,
      border = if (ribbon.level == RibbonLevel.Grace) {
        BorderStroke(1.5.dp, colors.accent)
      } else null,
    ) { body() }
  } else {
    Surface(
      modifier = modifier.fillMaxWidth(),
      shape = controlShape,
      color = container,
      border = if (ribbon.level == RibbonLevel.Grace) {
        BorderStroke(1.5.dp, colors.accent)
      } else null,
    ) { body() }
  }
}

@Composable
private fun RibbonAction(label: String, container: Color, content: Color) {
  Surface(
    shape = controlShape,
    color = container,
  ) {
    Box(
      modifier = Modifier.heightIn(min = compactControlHeight).padding(horizontal = 14.dp),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        label,
        style = MaterialTheme.typography.labelLarge,
        color = content,
        maxLines = 1,
      )
    }
  }
}
