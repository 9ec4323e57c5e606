/*
 * Renders the categories screen body. When there are no categories and no groups at all, it shows
 * one empty state and stops. Otherwise it shows a refreshable, width-limited lazy list whose
 * content follows viewState. The MutableStates come from the caller and are shared with it;
 * tapping a category only writes its id into aksiState.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Loader

// ── Konten Kategori ────────────────────────────────────────────────────────
@Composable
internal fun CategoriesBody(
    data: CategoriesData,
    manage: Boolean,
    canUseSets: Boolean,
    loader: Loader<CategoriesData>,
    ctx: ScreenContext,
    viewState: MutableState<String>,
    aksiState: MutableState<Int?>,
    baruDiPosState: MutableState<Int?>,
    posBaruState: MutableState<Boolean>,
    buatKategori: (String) -> Unit,
    setsState: MutableState<Boolean>,
    lihatTransaksi: Boolean,
) {
    // The empty state's create callback reads viewState.value when it is clicked, so it creates a
    // category of whichever tab is active then.
    if (data.categories.isEmpty() && data.groups.isEmpty()) {
      CategoriesEmpty(
        manage,
        canUseSets,
        { buatKategori(viewState.value) },
        { setsState.value = true },
      )
      return
    }
    // Tablets get 24dp of horizontal padding instead of 16dp.
    val isTab = LocalAppLayout.current.isTablet
    // Kategori hanya bisa diketuk oleh pengelola atau yang boleh melihat transaksi.
    val onCategory: ((Category) -> Unit)? =
        if (manage || lihatTransaksi) { cat -> aksiState.value = cat.id } else null

    KasRefreshBox(loader = loader) {
      ReadableWidth(720.dp) {
        LazyColumn(
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(start = if (isTab) 24.dp else 16.dp, end = if (isTab) 24.dp else 16.dp, top = 8.dp, bottom = 24.dp),
          verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
      // Writes to viewState from the tab choice recompose this list and swap every item below.
      item(key = "tab") { CategoriesSegmentedChoiceItem(viewState)(this) }

      // Seluruh isi mengikuti tab yang aktif.
      if (viewState.value == "out") {
        val outCats = data.categories.filter { it.kind == "out" }
        item(key = "penjelas-out") { OutExplanation() }
        // With groups present, the group items show instead of this empty message.
        if (outCats.isEmpty() && data.groups.isEmpty()) {
          item(key = "kosong-out") { CategoriesKindEmptyItem(manage, canUseSets, buatKategori, setsState)(this) }
        }
        // Keys are built from group ids, and LazyColumn needs unique keys, so two groups with the
        // same id would clash.
        data.groups.forEach { pos ->
          item(key = "g${pos.id}") { CategoriesGroupItem(pos, outCats, manage, ctx, onCategory, baruDiPosState)(this) }
        }
        // Out categories whose groupId matches no existing group land here. For example, groupId 7
        // with groups 1 and 2 is ungrouped.
        val ungrouped = urut(outCats.filter { c -> data.groups.none { it.id == c.groupId } })
        if (ungrouped.isNotEmpty()) item(key = "tanpa-pos") { CategoriesUngroupedItem(ungrouped, data, manage, buatKategori, onCategory)(this) }
        if (manage) { // membuat & mengelola pos hanya tersedia untuk pengelola
          item(key = "tambah-pos") { AddPosition(data, posBaruState) }
        }
      } else {
        // Any viewState other than "out" shows the in categories.
        val inCats = urut(data.categories.filter { it.kind == "in" })
        item(key = "penjelas-in") { InExplanation() }
        if (inCats.isEmpty()) {
          item(key = "kosong-in") { EmptyIn(manage, canUseSets, buatKategori, setsState) }
        } else {
          item(key = "masuk") { InCategories(inCats, onCategory) }
        }
      }
        }
      }
    }
}
