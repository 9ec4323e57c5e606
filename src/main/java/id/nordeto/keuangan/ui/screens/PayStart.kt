package id.nordeto.keuangan.ui.screens

/** Lewat dari mana seseorang masuk ke pembayaran. */
enum class PayStart { Invoice, Methods }
