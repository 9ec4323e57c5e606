package id.nordeto.keuangan.ui.screens

/** Status node kebutuhan. */
enum class KwNode { Paid, Overdue, Skipped, Next, Later }
