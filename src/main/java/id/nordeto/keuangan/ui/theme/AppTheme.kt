package id.nordeto.keuangan.ui.theme

/** Sebuah tema aplikasi: id, nama, deskripsi, dan dua palet (terang & gelap). */
data class AppTheme(
    val id: String,
    val name: String,
    val description: String,
    val light: Palette,
    val dark: Palette,
)
