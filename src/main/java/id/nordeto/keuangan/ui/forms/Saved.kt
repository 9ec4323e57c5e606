/*
 * Holds preformatted strings, an incoming flag, and balances as string pairs.
 */
package id.nordeto.keuangan.ui.forms

internal data class Saved(
    val heading: String,
    val amount: String,
    val incoming: Boolean,
    val line: String,
    val no: String,
    val date: String,
    val balances: List<Pair<String, String>>,
)
