package id.nordeto.keuangan.ui

/** Active filters for the transactions list. */
data class TransactionFilter(
    val accountId: Int? = null,
    val categoryId: Int? = null,
    val holderId: Int? = null,
    val label: String? = null,
    val month: String? = null,
)
