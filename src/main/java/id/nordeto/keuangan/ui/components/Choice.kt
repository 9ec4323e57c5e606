package id.nordeto.keuangan.ui.components

/** A selectable option: the stored [value], the [label] shown for it, and an optional [hint]. */
data class Choice<T>(
    val value: T,
    val label: String,
    val hint: String? = null,
)
