/*
 * Binds period, screen context and drill-down callback into a composable function object that
 * renders a Summary through PemegangView.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable

import id.nordeto.keuangan.data.Summary
import id.nordeto.keuangan.ui.ScreenContext

internal
class PemegangSection(
  private val periode: Periode,
  private val ctx: ScreenContext,
  private val buka: (Telusur) -> Unit,
) : @Composable (Summary) -> Unit {
  override @Composable
  fun invoke(data: Summary) {
    PemegangView(data, periode, ctx, buka)
  }
}
