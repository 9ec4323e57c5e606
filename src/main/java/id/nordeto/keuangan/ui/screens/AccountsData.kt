package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Project

/** Hasil gabungan dua daftar. */
internal class AccountsData(val accounts: List<Account>, val projects: List<Project>)
