package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.UserOption

/** Opsi dropdown filter: daftar akun, kategori, dan user. */
internal class FilterOptions(
    val accounts: List<Account>?,
    val categories: List<Category>?,
    val users: List<UserOption>?,
)
