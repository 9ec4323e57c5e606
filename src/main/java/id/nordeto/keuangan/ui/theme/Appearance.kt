package id.nordeto.keuangan.ui.theme

/** Pilihan tampilan pengguna: tema yang dipakai dan pola terang/gelap. */
data class Appearance(
    val themeId: String = DEFAULT_THEME,
    val mode: ColorMode = ColorMode.System,
)
