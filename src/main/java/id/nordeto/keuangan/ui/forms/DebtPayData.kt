package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Debt

/** Everything the pay dialog needs: the debt and the accounts it can be paid from. */
internal class DebtPayData(val debt: Debt, val accounts: List<Account>)
