package id.nordeto.keuangan.ui.screens

import androidx.compose.ui.graphics.Color
import id.nordeto.keuangan.data.BudgetLine

/** Kepala sebuah bagian — judul + keterangan kecil + barisnya. */
internal class Bagian(
    val judul: String,
    val ket: String?,
    val lines: List<BudgetLine>,
    val warna: Color? = null,
    val kanan: String? = null,
)
