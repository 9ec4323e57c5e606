/*
 * Reads the type and the three id filters from their Compose states at call time. It passes them
 * with the from and to bounds to the transactions request and returns the TransactionList
 * unchanged. A later state change needs another call to take effect.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.TransactionList

internal suspend fun fetchTransactions(
    api: KeuanganApi,
    from: String,
    to: String,
    type: MutableState<String>,
    accountId: MutableState<Int?>,
    categoryId: MutableState<Int?>,
    holderId: MutableState<Int?>,
): TransactionList =
    // An empty type means no type filter
    api.transactions(from, to, type.value.ifEmpty { null },
        accountId = accountId.value, categoryId = categoryId.value, holderId = holderId.value)
