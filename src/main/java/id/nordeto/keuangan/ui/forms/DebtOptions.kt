package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Category

/** What the create/edit debt form needs: the accounts and categories to pick from. */
internal class DebtOptions(val accounts: List<Account>, val categories: List<Category>)
