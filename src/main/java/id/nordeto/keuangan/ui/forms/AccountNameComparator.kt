/*
 * Compares account names by their lowercased forms, so "Kas" and "kas" return 0.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account

/** Urut akun A–Z (case-insensitive). */
private class AccountNameComparator : Comparator<Account> {
    override fun compare(a: Account, b: Account): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
