package id.nordeto.keuangan.ui.components

/** Semantic tones. */
enum class Tone { Neutral, Accent, Good, Warn, Bad, Info }
