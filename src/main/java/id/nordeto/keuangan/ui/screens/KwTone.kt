package id.nordeto.keuangan.ui.screens

/** Nada chip status kartu kebutuhan. */
enum class KwTone { Lewat, Segera, Nanti, Lunas, Netral, Dilewati }
