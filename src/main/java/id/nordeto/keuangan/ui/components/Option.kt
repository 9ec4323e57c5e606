package id.nordeto.keuangan.ui.components

/** A selectable item with an optional section and trailing text. */
data class Option<T>(val value: T, val label: String, val section: String? = null, val trailing: String? = null)
