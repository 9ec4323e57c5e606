package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Bill

/** Data pendukung bayar tagihan: tagihan & daftar rekening. */
internal class BillPayData(val bill: Bill, val accounts: List<Account>)
