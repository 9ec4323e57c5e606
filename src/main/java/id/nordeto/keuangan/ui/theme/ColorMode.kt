/*
 * Three color patterns, each carrying an Indonesian label.
 */
package id.nordeto.keuangan.ui.theme

/** Pilihan pola warna. */
enum class ColorMode(val label: String) {
    System("Ikuti sistem"),
    Light("Terang"),
    Dark("Gelap"),
}
