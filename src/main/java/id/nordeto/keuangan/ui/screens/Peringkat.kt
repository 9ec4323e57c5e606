package id.nordeto.keuangan.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Satu baris rincian: [judul], keterangan [ket], [nilai] dengan [warna]. [onClick] null = baris tidak bisa dibuka.
 */
internal data class Peringkat(
    val judul: String, val ket: String?, val nilai: Long, val warna: Color,
    val kotak: Boolean = false, val onClick: (() -> Unit)? = null,
)
