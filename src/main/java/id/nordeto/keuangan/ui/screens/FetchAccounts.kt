/*
 * Suspends on the API's accounts call and returns only its data list.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun fetchAccounts(api: KeuanganApi): List<Account> =
    api.accounts().data
