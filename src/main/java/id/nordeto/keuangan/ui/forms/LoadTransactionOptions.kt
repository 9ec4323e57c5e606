/*
 * Fetches accounts and then categories, one call after the other, and bundles their data into
 * TransactionOptions.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun KeuanganApi.loadTransactionOptions(): TransactionOptions {
    val accounts = accounts().data
    val categories = categories().data
    return TransactionOptions(accounts, categories)
}
