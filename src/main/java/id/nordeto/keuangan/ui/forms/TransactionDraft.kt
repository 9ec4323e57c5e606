package id.nordeto.keuangan.ui.forms

/** Draft transaksi dari form. */
data class TransactionDraft(
    val type: String,
    val amount: Long? = null,
    val categoryId: Int? = null,
    val accountId: Int? = null,
    val toAccountId: Int? = null,
    val note: String? = null,
    val date: String? = null,
)
