package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.data.BudgetLine

/** Blok satu bagian anggaran. */
@Composable
internal fun LazyItemScope.BudgetLineItem(
    b: Bagian,
    index: Int,
    ket: String?,
    buka: (BudgetLine) -> Unit,
) {
    // Keterangan tambahan muncul sekali, di bagian pertama saja (bukan di tiap kartu).
    BagianAnggaran(b, if (index == 0) listOfNotNull(b.ket, ket).joinToString(" ") else b.ket, buka)
}
