/*
 * Wraps the period, screen context and optional jump-to-current-month callback into a composable
 * function object that renders cashflow month rows through ArusView.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable

import id.nordeto.keuangan.data.CashflowMonth
import id.nordeto.keuangan.ui.ScreenContext

internal
class ArusSection(private val periode: Periode, private val ctx: ScreenContext, private val keBulanIni: (() -> Unit)?) :
  @Composable (List<CashflowMonth>) -> Unit {
  override @Composable
  fun invoke(rows: List<CashflowMonth>) {
    ArusView(rows, periode, ctx, keBulanIni)
  }
}
