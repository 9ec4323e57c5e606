package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Category

/**
 * Private top-level, so it is visible only within this file.
 */
private class TransactionOptions(
    val accounts: List<Account>,
    val categories: List<Category>,
)
