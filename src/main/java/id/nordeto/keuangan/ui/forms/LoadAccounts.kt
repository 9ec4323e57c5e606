package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.KeuanganApi

/** All accounts. */
internal suspend fun KeuanganApi.loadAccounts(): List<Account> = accounts().data
