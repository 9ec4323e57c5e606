package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Category

/**
 * Internal, so the form's parts in other files of this module can use it.
 */
internal class TransactionOptions(
    val accounts: List<Account>,
    val categories: List<Category>,
)
