package id.nordeto.keuangan.ui.components

/** A question waiting on the user: what it asks, its button labels, and what to run on confirm. */
data class Confirmation(
    val title: String,
    val text: String,
    val confirmLabel: String = "Ya",
    val danger: Boolean = false,
    val dismissLabel: String = "Batal",
    val onConfirm: () -> Unit,
)
