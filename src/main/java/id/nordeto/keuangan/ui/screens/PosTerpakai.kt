/*
 * Immutable value grouping a name, amount, transaction count, color and optional id.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.ui.graphics.Color

internal data class PosTerpakai(
    val id: Int?,
    val nama: String,
    val jumlah: Long,
    val transaksi: Int,
    val warna: Color,
)
