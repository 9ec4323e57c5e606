/*
 * Closed set of budget sheet kinds; only Line carries data, where planned may be null but actual
 * may not.
 */
package id.nordeto.keuangan.ui.screens

/** Jenis sheet anggaran. */
internal sealed interface BudgetSheet {
    data class Line(val categoryId: Int, val name: String, val planned: Long?, val actual: Long) : BudgetSheet
    data object Pick : BudgetSheet
    data object Savings : BudgetSheet
    data object Outside : BudgetSheet
}
