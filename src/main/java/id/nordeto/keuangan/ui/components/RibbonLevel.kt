package id.nordeto.keuangan.ui.components

/** Severity levels of a [Ribbon]. */
enum class RibbonLevel { Soon, Grace, ReadOnly }
