/*
 * Renders the category section for a Summary, reading the selected side from shared state and
 * handing KategoriView a setter that writes straight back to it.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import id.nordeto.keuangan.data.Summary

internal
class KategoriSection(
  private val periode: Periode,
  private val sisiKategori: MutableState<String>,
  private val keBulanIni: (() -> Unit)?,
  private val buka: (Telusur) -> Unit,
) : @Composable (Summary) -> Unit {
  override @Composable
  fun invoke(data: Summary) {
    val s = sisiKategori.value
    // Keyed on the state holder, so recompositions reuse one setter lambda until a different
    // holder arrives.
    val onSisi = remember(sisiKategori) { { it: String -> sisiKategori.value = it } }
    KategoriView(data, periode, s, onSisi, keBulanIni, buka)
  }
}
