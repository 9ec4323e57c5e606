package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Category

/** Pilihan akun & kategori. */
internal class BillOptions(val accounts: List<Account>, val categories: List<Category>)
