package id.nordeto.keuangan.ui.screens

/** Satu paket template. */
data class TemplateSet(
    val key: String,
    val label: String,
    val description: String,
)
