package id.nordeto.keuangan.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Fallback id used by themeOf for any unknown id, including an empty string. It must equal the id
 * of an entry in THEMES. Otherwise the fallback lookup in themeOf, which uses first { }, throws
 * NoSuchElementException instead of returning a theme. The fallback is found by this id, not by
 * position, so reordering THEMES does not change which theme is the default.
 */
const val DEFAULT_THEME = "korporat"

/**
 * Each entry starts from lightPalette or darkPalette via copy, so any palette field not named here
 * keeps the base palette's value. Ids are matched exactly and case-sensitively by themeOf, for
 * example "buku-besar" with its hyphen. Ids must stay unique, because firstOrNull returns the
 * earliest match and a later entry with a repeated id could never be selected. Renaming an id
 * makes any caller still passing the old id silently fall back to DEFAULT_THEME.
 */
val THEMES: List<AppTheme> = listOf(
    AppTheme("workshop", "Workshop", "Netral hangat dengan aksen hijau — tampilan bawaan.",
        lightPalette.copy(
            bg = Color(0xFFF6F5F1), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF0EEE8),
            border = Color(0xFFE4E1D9), borderStrong = Color(0xFFD3CFC4), textPrimary = Color(0xFF1D1C19),
            textSecondary = Color(0xFF6C685F), textMuted = Color(0xFF9C968C), primary = Color(0xFF1F6F55),
            primaryHover = Color(0xFF175A45), primaryBg = Color(0xFFE2EEE8), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF175A45), navActive = Color(0xFF1F6F55), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xFFE2EEE8),
        ),
        darkPalette.copy(
            bg = Color(0xFF11110F), surface = Color(0xFF181815), surfaceAlt = Color(0xFF1F1E1B),
            border = Color(0xFF2B2A26), borderStrong = Color(0xFF3A3833), textPrimary = Color(0xFFECEBE5),
            textSecondary = Color(0xFFA29E94), textMuted = Color(0xFF6F6B63), primary = Color(0xFF6BBF98),
            primaryHover = Color(0xFF86CDAB), primaryBg = Color(0xFF1D2C25), onPrimary = Color(0xFF0F1A15),
            navBg = Color(0xFF1F1E1B), navActive = Color(0xFF2B2A26), navText = Color(0xFFECEBE5),
            navTextMuted = Color(0xFFA29E94),
        )),

    AppTheme("korporat", "Korporat", "Menu samping biru tua, sudut tegas, tabel padat — gaya aplikasi perbankan.",
        lightPalette.copy(
            bg = Color(0xFFEEF1F5), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF3F5F8),
            border = Color(0xFFDAE0E8), borderStrong = Color(0xFFC3CBD6), textPrimary = Color(0xFF0F1B2D),
            textSecondary = Color(0xFF526079), textMuted = Color(0xFF8792A6), primary = Color(0xFF1C4F8F),
            primaryHover = Color(0xFF153D70), primaryBg = Color(0xFFE2EAF5), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF0F2340), navActive = Color(0xFF1A3358), navText = Color(0xFFEEF2F8),
            navTextMuted = Color(0xFFA3B3CB),
        ),
        darkPalette.copy(
            bg = Color(0xFF0C1320), surface = Color(0xFF121B2B), surfaceAlt = Color(0xFF172235),
            border = Color(0xFF223049), borderStrong = Color(0xFF2F3F5C), textPrimary = Color(0xFFE3E9F2),
            textSecondary = Color(0xFF98A6BD), textMuted = Color(0xFF65738B), primary = Color(0xFF6FA3EA),
            primaryHover = Color(0xFF8DB8F1), primaryBg = Color(0xFF172A45), onPrimary = Color(0xFF0C1320),
            navBg = Color(0xFF09111F), navActive = Color(0xFF15223A), navText = Color(0xFFE3E9F2),
            navTextMuted = Color(0xFF98A6BD),
        )),

    AppTheme("eksekutif", "Eksekutif", "Pita judul hijau botol dengan aksen kuningan, menu samping terang — gaya laporan direksi.",
        lightPalette.copy(
            bg = Color(0xFFF1F2F0), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF4F5F3),
            border = Color(0xFFDFE2DD), borderStrong = Color(0xFFC7CCC5), textPrimary = Color(0xFF131A16),
            textSecondary = Color(0xFF56605A), textMuted = Color(0xFF8A928D), primary = Color(0xFF1A4A3A),
            primaryHover = Color(0xFF12382B), primaryBg = Color(0xFFE2EDE8), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF14271F), navActive = Color(0xFF1D3429), navText = Color(0xFFF2F5F3),
            navTextMuted = Color(0xFFA8B8AF),
        ),
        darkPalette.copy(
            bg = Color(0xFF0D1210), surface = Color(0xFF131A17), surfaceAlt = Color(0xFF19221E),
            border = Color(0xFF232E29), borderStrong = Color(0xFF324039), textPrimary = Color(0xFFE7ECE9),
            textSecondary = Color(0xFF9CABA3), textMuted = Color(0xFF6A7872), primary = Color(0xFFCFA964),
            primaryHover = Color(0xFFDCBC80), primaryBg = Color(0xFF2A2517), onPrimary = Color(0xFF15110A),
            navBg = Color(0xFF11221A), navActive = Color(0xFF1A3026), navText = Color(0xFFE7ECE9),
            navTextMuted = Color(0xFF9CABA3),
        )),

    AppTheme("grafit", "Grafit", "Hitam-putih, menu di atas, garis tipis dan lega — gaya editorial yang tenang.",
        lightPalette.copy(
            bg = Color(0xFFFFFFFF), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF4F4F5),
            border = Color(0xFFE4E4E7), borderStrong = Color(0xFFD0D0D5), textPrimary = Color(0xFF0B0B0C),
            textSecondary = Color(0xFF5B5B63), textMuted = Color(0xFF9B9BA3), primary = Color(0xFF0B0B0C),
            primaryHover = Color(0xFF2A2A2E), primaryBg = Color(0xFFEFEFF1), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF0B0B0C), navActive = Color(0xFF1C1C1F), navText = Color(0xFFF4F4F5),
            navTextMuted = Color(0xFFA1A1AA),
        ),
        darkPalette.copy(
            bg = Color(0xFF0B0B0C), surface = Color(0xFF0B0B0C), surfaceAlt = Color(0xFF18181B),
            border = Color(0xFF27272A), borderStrong = Color(0xFF3A3A40), textPrimary = Color(0xFFF4F4F5),
            textSecondary = Color(0xFFA1A1AA), textMuted = Color(0xFF6B6B73), primary = Color(0xFFF4F4F5),
            primaryHover = Color(0xFFFFFFFF), primaryBg = Color(0xFF1F1F23), onPrimary = Color(0xFF0B0B0C),
            navBg = Color(0xFF161618), navActive = Color(0xFF222226), navText = Color(0xFFF4F4F5),
            navTextMuted = Color(0xFFA1A1AA),
        )),

    AppTheme("songket", "Songket", "Menu atas marun bermotif belah ketupat emas, judul berhuruf serif — anggun bernuansa tradisi.",
        lightPalette.copy(
            bg = Color(0xFFF6F4F3), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF5F1F0),
            border = Color(0xFFE6DFDD), borderStrong = Color(0xFFD2C8C5), textPrimary = Color(0xFF1F1416),
            textSecondary = Color(0xFF665659), textMuted = Color(0xFF9C8D8F), primary = Color(0xFF7A1F2E),
            primaryHover = Color(0xFF621825), primaryBg = Color(0xFFF5E5E7), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF5A1522), navActive = Color(0xFF6C1F2D), navText = Color(0xFFFBF1EE),
            navTextMuted = Color(0xFFE1BFC3),
        ),
        darkPalette.copy(
            bg = Color(0xFF120C0D), surface = Color(0xFF1A1213), surfaceAlt = Color(0xFF221819),
            border = Color(0xFF302325), borderStrong = Color(0xFF433234), textPrimary = Color(0xFFF1E9EA),
            textSecondary = Color(0xFFB19EA1), textMuted = Color(0xFF7A686B), primary = Color(0xFFD9B26A),
            primaryHover = Color(0xFFE6C58A), primaryBg = Color(0xFF2C2216), onPrimary = Color(0xFF1A1108),
            navBg = Color(0xFF3A0F17), navActive = Color(0xFF4A1720), navText = Color(0xFFF6EBE9),
            navTextMuted = Color(0xFFD2B3B7),
        )),

    AppTheme("konsol", "Konsol", "Padat seperti terminal data: huruf rapat, menu grafit, aksen amber — muat lebih banyak angka.",
        lightPalette.copy(
            bg = Color(0xFFE9EAEB), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF2F3F4),
            border = Color(0xFFD8DADC), borderStrong = Color(0xFFBABDC1), textPrimary = Color(0xFF111315),
            textSecondary = Color(0xFF50555B), textMuted = Color(0xFF868B91), primary = Color(0xFF985A00),
            primaryHover = Color(0xFF7C4900), primaryBg = Color(0xFFFBEED7), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF17181A), navActive = Color(0xFF232528), navText = Color(0xFFECEDED),
            navTextMuted = Color(0xFFA3A8AD),
        ),
        darkPalette.copy(
            bg = Color(0xFF0C0D0E), surface = Color(0xFF141517), surfaceAlt = Color(0xFF1B1D1F),
            border = Color(0xFF26282B), borderStrong = Color(0xFF36393D), textPrimary = Color(0xFFE6E7E8),
            textSecondary = Color(0xFF9CA1A7), textMuted = Color(0xFF676C72), primary = Color(0xFFF2A93B),
            primaryHover = Color(0xFFF6BD66), primaryBg = Color(0xFF2B2210), onPrimary = Color(0xFF140D00),
            navBg = Color(0xFF08090A), navActive = Color(0xFF16171A), navText = Color(0xFFE6E7E8),
            navTextMuted = Color(0xFF9CA1A7),
        )),

    AppTheme("tosca", "Tosca", "Sudut membulat, menu samping melayang, warna tosca yang teduh — santai dan ramah.",
        lightPalette.copy(
            bg = Color(0xFFEDF5F3), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF0F6F4),
            border = Color(0xFFDBE8E4), borderStrong = Color(0xFFC1D6D0), textPrimary = Color(0xFF12302B),
            textSecondary = Color(0xFF4F6B65), textMuted = Color(0xFF78948E), primary = Color(0xFF0F7A6D),
            primaryHover = Color(0xFF0B6358), primaryBg = Color(0xFFD6EEE8), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF0B6358), navActive = Color(0xFF0F7A6D), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xFFD6EEE8),
        ),
        darkPalette.copy(
            bg = Color(0xFF0A1614), surface = Color(0xFF11201D), surfaceAlt = Color(0xFF172A26),
            border = Color(0xFF1F3530), borderStrong = Color(0xFF2C4841), textPrimary = Color(0xFFE3F1EE),
            textSecondary = Color(0xFF9BB8B1), textMuted = Color(0xFF65827B), primary = Color(0xFF4FC6B3),
            primaryHover = Color(0xFF74D4C4), primaryBg = Color(0xFF163631), onPrimary = Color(0xFF06201C),
            navBg = Color(0xFF172A26), navActive = Color(0xFF1F3530), navText = Color(0xFFE3F1EE),
            navTextMuted = Color(0xFF9BB8B1),
        )),

    AppTheme("buku-besar", "Buku Besar", "Kertas pembukuan: garis tebal & garis ganda, judul serif, tinta merah — akuntansi klasik.",
        lightPalette.copy(
            bg = Color(0xFFF7F7F5), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF3F3F0),
            border = Color(0xFFE2E1DC), borderStrong = Color(0xFFC9C7C0), textPrimary = Color(0xFF171717),
            textSecondary = Color(0xFF56554F), textMuted = Color(0xFF8D8B84), primary = Color(0xFF9F1D2C),
            primaryHover = Color(0xFF831624), primaryBg = Color(0xFFF7E3E5), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF831624), navActive = Color(0xFF9F1D2C), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xFFF7E3E5),
        ),
        darkPalette.copy(
            bg = Color(0xFF111110), surface = Color(0xFF181817), surfaceAlt = Color(0xFF1F1F1D),
            border = Color(0xFF2C2C29), borderStrong = Color(0xFF403F3B), textPrimary = Color(0xFFECEBE7),
            textSecondary = Color(0xFFA5A39C), textMuted = Color(0xFF716F69), primary = Color(0xFFE5737F),
            primaryHover = Color(0xFFEC8F99), primaryBg = Color(0xFF35191C), onPrimary = Color(0xFF1D0A0C),
            navBg = Color(0xFF1F1F1D), navActive = Color(0xFF2C2C29), navText = Color(0xFFECEBE7),
            navTextMuted = Color(0xFFA5A39C),
        )),

    AppTheme("jelas", "Jelas", "Kontras tinggi, huruf lebih besar, garis tebal — nyaman untuk mata yang cepat lelah.",
        lightPalette.copy(
            bg = Color(0xFFFFFFFF), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFEEEEEE),
            border = Color(0xFF767676), borderStrong = Color(0xFF1A1A1A), textPrimary = Color(0xFF000000),
            textSecondary = Color(0xFF2E2E2E), textMuted = Color(0xFF595959), primary = Color(0xFF000000),
            primaryHover = Color(0xFF262626), primaryBg = Color(0xFFFFF1A8), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF262626), navActive = Color(0xFF000000), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xFFFFF1A8),
        ),
        darkPalette.copy(
            bg = Color(0xFF000000), surface = Color(0xFF000000), surfaceAlt = Color(0xFF1C1C1C),
            border = Color(0xFF8F8F8F), borderStrong = Color(0xFFE6E6E6), textPrimary = Color(0xFFFFFFFF),
            textSecondary = Color(0xFFE0E0E0), textMuted = Color(0xFFB3B3B3), primary = Color(0xFFFFD400),
            primaryHover = Color(0xFFFFE04D), primaryBg = Color(0xFF332B00), onPrimary = Color(0xFF000000),
            navBg = Color(0xFF1C1C1C), navActive = Color(0xFF8F8F8F), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xFFE0E0E0),
        )),

    AppTheme("studio", "Studio", "Abu sejuk dengan aksen indigo.",
        lightPalette.copy(
            bg = Color(0xFFF4F5F7), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFECEEF1),
            border = Color(0xFFDFE2E7), borderStrong = Color(0xFFC8CCD4), textPrimary = Color(0xFF16181D),
            textSecondary = Color(0xFF5F6673), textMuted = Color(0xFF949AA5), primary = Color(0xFF4F46E5),
            primaryHover = Color(0xFF4338CA), primaryBg = Color(0xFFE8E7FD), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF4338CA), navActive = Color(0xFF4F46E5), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xFFE8E7FD),
        ),
        darkPalette.copy(
            bg = Color(0xFF0D0F14), surface = Color(0xFF15181F), surfaceAlt = Color(0xFF1C2029),
            border = Color(0xFF272C36), borderStrong = Color(0xFF353B47), textPrimary = Color(0xFFE9EBEF),
            textSecondary = Color(0xFF9AA2B1), textMuted = Color(0xFF676E7C), primary = Color(0xFF8B85F5),
            primaryHover = Color(0xFFA29DFA), primaryBg = Color(0xFF1E1C35), onPrimary = Color(0xFF0D0F14),
            navBg = Color(0xFF1C2029), navActive = Color(0xFF272C36), navText = Color(0xFFE9EBEF),
            navTextMuted = Color(0xFF9AA2B1),
        )),

    AppTheme("terra", "Terra", "Krem dan terakota, lebih lembut di mata.",
        lightPalette.copy(
            bg = Color(0xFFFAF6F1), surface = Color(0xFFFFFFFF), surfaceAlt = Color(0xFFF3ECE3),
            border = Color(0xFFE8DED1), borderStrong = Color(0xFFD6C7B4), textPrimary = Color(0xFF241D17),
            textSecondary = Color(0xFF6F6155), textMuted = Color(0xFFA29485), primary = Color(0xFFB2542F),
            primaryHover = Color(0xFF974426), primaryBg = Color(0xFFF8E5DA), onPrimary = Color(0xFFFFFFFF),
            navBg = Color(0xFF974426), navActive = Color(0xFFB2542F), navText = Color(0xFFFFFFFF),
            navTextMuted = Color(0xFFF8E5DA),
        ),
        darkPalette.copy(
            bg = Color(0xFF14100D), surface = Color(0xFF1C1714), surfaceAlt = Color(0xFF241E19),
            border = Color(0xFF332A23), borderStrong = Color(0xFF443930), textPrimary = Color(0xFFF0E8E0),
            textSecondary = Color(0xFFA89686), textMuted = Color(0xFF75665A), primary = Color(0xFFE08A63),
            primaryHover = Color(0xFFECA27F), primaryBg = Color(0xFF2D1D15), onPrimary = Color(0xFF14100D),
            navBg = Color(0xFF241E19), navActive = Color(0xFF332A23), navText = Color(0xFFF0E8E0),
            navTextMuted = Color(0xFFA89686),
        )),
)

/** Tema dengan [id] tersebut; bila tidak ditemukan, tema bawaan. */
fun themeOf(id: String): AppTheme = THEMES.firstOrNull { it.id == id } ?: THEMES.first { it.id == DEFAULT_THEME }
