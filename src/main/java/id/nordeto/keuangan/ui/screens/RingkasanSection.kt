/*
 * Renders the summary section for a Summary through RingkasanView, also giving it a
 * switch-to-categories action that writes "kategori" into the shared view state, so whatever reads
 * viewState changes tab.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import id.nordeto.keuangan.data.Summary
import id.nordeto.keuangan.ui.ScreenContext

internal
class RingkasanSection(
  private val periode: Periode,
  private val ctx: ScreenContext,
  private val keBulanIni: (() -> Unit)?,
  private val viewState: MutableState<String>,
  private val buka: (Telusur) -> Unit,
) : @Composable (Summary) -> Unit {
  override @Composable
  fun invoke(data: Summary) {
    // Pindah ke tab kategori.
    val onKategori = remember(viewState) { { viewState.value = "kategori" } }
    RingkasanView(data, periode, ctx, keBulanIni, onKategori, buka)
  }
}
