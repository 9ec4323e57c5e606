package id.nordeto.keuangan.ui.screens

/** Keadaan langganan. */
internal enum class Keadaan { Coba, Aktif, Segera, Tenggang, Baca }
