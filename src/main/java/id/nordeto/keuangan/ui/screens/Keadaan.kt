package id.nordeto.keuangan.ui.screens

/** Keadaan langganan. */
private enum class Keadaan { Coba, Aktif, Segera, Tenggang, Baca }
