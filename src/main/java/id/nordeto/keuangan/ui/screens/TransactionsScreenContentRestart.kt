/*
 * Holds every argument of one TransactionsScreenContent call and replays that call with the same
 * values each time it is invoked with a Composer. The stored callbacks, items and query are passed
 * back exactly as captured, so a replay sees the inputs of the call that created the object.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composer
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.Async
import java.time.YearMonth

/**
 * changed and default are bit flags handed on to TransactionsScreenContent; they are stored once
 * and never updated, so every replay uses the same masks.
 */
class TransactionsScreenContentRestart(
    private val context: ScreenContext,
    private val async: Async<*>,
    private val onRetry: () -> Unit,
    private val month: YearMonth,
    private val onMonthChange: (YearMonth) -> Unit,
    private val query: String,
    private val onQueryChange: (String) -> Unit,
    private val filter: String,
    private val onFilterChange: (String) -> Unit,
    private val onFilterSelect: (String) -> Unit,
    private val items: List<Transaction>,
    private val onAdd: () -> Unit,
    private val onDelete: (Transaction) -> Unit,
    private val onBack: () -> Unit,
    private val changed: Int,
    private val default: Int
) : Function2<Composer, Int, Unit> {
    /**
     * With changed = 6 (binary 110), each replay passes 7; with changed = 1 it stays 1, since or
     * leaves an already set bit unchanged.
     */
    override fun invoke(composer: Composer, force: Int) {
        // The Int argument force is ignored. Only the lowest bit of the stored changed flags is
        // forced on, and default is passed through unchanged.
        TransactionsScreenContent(
            context = context,
            async = async,
            onRetry = onRetry,
            month = month,
            onMonthChange = onMonthChange,
            query = query,
            onQueryChange = onQueryChange,
            filter = filter,
            onFilterChange = onFilterChange,
            onFilterSelect = onFilterSelect,
            items = items,
            onAdd = onAdd,
            onDelete = onDelete,
            onBack = onBack,
            composer = composer,
            changed = changed or 1,
            default = default
        )
    }
}
