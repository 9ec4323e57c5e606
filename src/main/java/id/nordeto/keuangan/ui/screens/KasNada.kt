package id.nordeto.keuangan.ui.screens

/** Nada angka banner kas. */
enum class KasNada { Biasa, Bahaya, Mati }
