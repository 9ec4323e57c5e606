package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** The transaction list, sent without an envelope; the summary decodes as zeros when absent. */
@Serializable
data class TransactionList(
    val data: List<Transaction> = emptyList(),
    val summary: TransactionSummary = TransactionSummary(),
)
