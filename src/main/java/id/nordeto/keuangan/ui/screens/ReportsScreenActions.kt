/*
 * Emits two icon buttons, refresh then share, into the caller's row; the RowScope argument goes
 * unused. Both handlers only touch the two loaders and the shared sheet state, leaving any visible
 * change to whatever reads them.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import id.nordeto.keuangan.data.CashflowMonth
import id.nordeto.keuangan.data.Summary
import id.nordeto.keuangan.ui.components.Loader

/** Aksi di baris judul [ReportsScreen]: muat ulang ringkasan dan arus kas
 *  sekaligus, atau buka lembar "bagikan". */
internal
class ReportsScreenActions(
  private val summary: Loader<Summary>,
  private val cashflow: Loader<List<CashflowMonth>>,
  private val lembar: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    // Keyed on both loaders so a replaced loader gets a fresh lambda; summary reloads first, and
    // an exception there would leave cashflow unreloaded.
    val onReload =
      remember(summary, cashflow) {
        {
          summary.reload()
          cashflow.reload()
        }
      }
    IconButton(onClick = onReload) { Icon(Icons.Outlined.Refresh, contentDescription = "Muat ulang") }
    // lembar holds a nullable sheet key, and this button only ever sets it to "bagikan".
    val onShare = remember { { lembar.value = "bagikan" } }
    IconButton(onClick = onShare) { Icon(Icons.Outlined.Share, contentDescription = "Bagikan") }
  }
}
