package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Account

/** Satu kelompok akun. [total] = jumlah saldo semua akun di kelompok ini. */
internal class Kelompok(
    val key: String,
    val title: String,
    val caption: String?,
    val items: List<Account>,
    val showTotal: Boolean = true,
) {
    /**
     * Recomputed on each read; an empty group gives 0, overflow wraps silently.
     */
    val total: Long get() = items.sumOf { it.balance }
}
