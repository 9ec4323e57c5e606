/*
 * Builds a fixed catalogue of eleven selectable app themes and resolves a stored or requested
 * theme id to one of them. Each AppTheme pairs an id and a display name with an Indonesian
 * description, then a light palette and a dark palette. The id is the only field that themeOf
 * compares. Callers pass an id to themeOf, which scans THEMES in declaration order and returns the
 * first theme whose id matches. If nothing matches, themeOf returns the entry named by
 * DEFAULT_THEME instead. List order therefore decides only which entry wins a duplicate id, not
 * which theme is the fallback.
 */
package id.nordeto.keuangan.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * This value must equal the id of some entry in THEMES, character for character. The fallback in
 * themeOf uses first, which throws NoSuchElementException when no element matches, so a misspelt
 * or removed default id makes every unknown-id lookup crash rather than return a theme. The
 * default is chosen by id, not by position, so reordering the list does not change it. For
 * example, themeOf("Korporat") has a capital K and matches nothing, so firstOrNull gives null. The
 * elvis branch then searches again and returns the "korporat" entry, which is the second element
 * of THEMES.
 */
const val DEFAULT_THEME = "korporat"

/**
 * Each entry starts from LightPalette or DarkPalette via copy, so any palette field not named here
 * keeps the base palette's value. Ids are matched exactly and case-sensitively by themeOf, for
 * example "buku-besar" with its hyphen. Ids must stay unique, because firstOrNull returns the
 * earliest match and a later entry with a repeated id could never be selected. Renaming an id
 * makes any caller still passing the old id silently fall back to DEFAULT_THEME.
 */
val THEMES: List<AppTheme> = listOf(
    AppTheme("workshop", "Workshop", "Netral hangat dengan aksen hijau — tampilan bawaan.",
        LightPalette.copy(
            canvas = Color(0xFFF6F5F1), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF0EEE8),
            line = Color(0xFFE4E1D9), lineStrong = Color(0xFFD3CFC4), ink = Color(0xFF1D1C19),
            muted = Color(0xFF6C685F), faint = Color(0xFF9C968C), accent = Color(0xFF1F6F55),
            accentStrong = Color(0xFF175A45), accentSoft = Color(0xFFE2EEE8), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF175A45), railActive = Color(0xFF1F6F55), railInk = Color(0xFFFFFFFF),
            railMuted = Color(0xFFE2EEE8),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF11110F), surface = Color(0xFF181815), sunken = Color(0xFF1F1E1B),
            line = Color(0xFF2B2A26), lineStrong = Color(0xFF3A3833), ink = Color(0xFFECEBE5),
            muted = Color(0xFFA29E94), faint = Color(0xFF6F6B63), accent = Color(0xFF6BBF98),
            accentStrong = Color(0xFF86CDAB), accentSoft = Color(0xFF1D2C25), onAccent = Color(0xFF0F1A15),
            rail = Color(0xFF1F1E1B), railActive = Color(0xFF2B2A26), railInk = Color(0xFFECEBE5),
            railMuted = Color(0xFFA29E94),
        )),

    AppTheme("korporat", "Korporat", "Menu samping biru tua, sudut tegas, tabel padat — gaya aplikasi perbankan.",
        LightPalette.copy(
            canvas = Color(0xFFEEF1F5), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF3F5F8),
            line = Color(0xFFDAE0E8), lineStrong = Color(0xFFC3CBD6), ink = Color(0xFF0F1B2D),
            muted = Color(0xFF526079), faint = Color(0xFF8792A6), accent = Color(0xFF1C4F8F),
            accentStrong = Color(0xFF153D70), accentSoft = Color(0xFFE2EAF5), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF0F2340), railActive = Color(0xFF1A3358), railInk = Color(0xFFEEF2F8),
            railMuted = Color(0xFFA3B3CB),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF0C1320), surface = Color(0xFF121B2B), sunken = Color(0xFF172235),
            line = Color(0xFF223049), lineStrong = Color(0xFF2F3F5C), ink = Color(0xFFE3E9F2),
            muted = Color(0xFF98A6BD), faint = Color(0xFF65738B), accent = Color(0xFF6FA3EA),
            accentStrong = Color(0xFF8DB8F1), accentSoft = Color(0xFF172A45), onAccent = Color(0xFF0C1320),
            rail = Color(0xFF09111F), railActive = Color(0xFF15223A), railInk = Color(0xFFE3E9F2),
            railMuted = Color(0xFF98A6BD),
        )),

    AppTheme("eksekutif", "Eksekutif", "Pita judul hijau botol dengan aksen kuningan, menu samping terang — gaya laporan direksi.",
        LightPalette.copy(
            canvas = Color(0xFFF1F2F0), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF4F5F3),
            line = Color(0xFFDFE2DD), lineStrong = Color(0xFFC7CCC5), ink = Color(0xFF131A16),
            muted = Color(0xFF56605A), faint = Color(0xFF8A928D), accent = Color(0xFF1A4A3A),
            accentStrong = Color(0xFF12382B), accentSoft = Color(0xFFE2EDE8), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF14271F), railActive = Color(0xFF1D3429), railInk = Color(0xFFF2F5F3),
            railMuted = Color(0xFFA8B8AF),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF0D1210), surface = Color(0xFF131A17), sunken = Color(0xFF19221E),
            line = Color(0xFF232E29), lineStrong = Color(0xFF324039), ink = Color(0xFFE7ECE9),
            muted = Color(0xFF9CABA3), faint = Color(0xFF6A7872), accent = Color(0xFFCFA964),
            accentStrong = Color(0xFFDCBC80), accentSoft = Color(0xFF2A2517), onAccent = Color(0xFF15110A),
            rail = Color(0xFF11221A), railActive = Color(0xFF1A3026), railInk = Color(0xFFE7ECE9),
            railMuted = Color(0xFF9CABA3),
        )),

    AppTheme("grafit", "Grafit", "Hitam-putih, menu di atas, garis tipis dan lega — gaya editorial yang tenang.",
        LightPalette.copy(
            canvas = Color(0xFFFFFFFF), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF4F4F5),
            line = Color(0xFFE4E4E7), lineStrong = Color(0xFFD0D0D5), ink = Color(0xFF0B0B0C),
            muted = Color(0xFF5B5B63), faint = Color(0xFF9B9BA3), accent = Color(0xFF0B0B0C),
            accentStrong = Color(0xFF2A2A2E), accentSoft = Color(0xFFEFEFF1), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF0B0B0C), railActive = Color(0xFF1C1C1F), railInk = Color(0xFFF4F4F5),
            railMuted = Color(0xFFA1A1AA),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF0B0B0C), surface = Color(0xFF0B0B0C), sunken = Color(0xFF18181B),
            line = Color(0xFF27272A), lineStrong = Color(0xFF3A3A40), ink = Color(0xFFF4F4F5),
            muted = Color(0xFFA1A1AA), faint = Color(0xFF6B6B73), accent = Color(0xFFF4F4F5),
            accentStrong = Color(0xFFFFFFFF), accentSoft = Color(0xFF1F1F23), onAccent = Color(0xFF0B0B0C),
            rail = Color(0xFF161618), railActive = Color(0xFF222226), railInk = Color(0xFFF4F4F5),
            railMuted = Color(0xFFA1A1AA),
        )),

    AppTheme("songket", "Songket", "Menu atas marun bermotif belah ketupat emas, judul berhuruf serif — anggun bernuansa tradisi.",
        LightPalette.copy(
            canvas = Color(0xFFF6F4F3), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF5F1F0),
            line = Color(0xFFE6DFDD), lineStrong = Color(0xFFD2C8C5), ink = Color(0xFF1F1416),
            muted = Color(0xFF665659), faint = Color(0xFF9C8D8F), accent = Color(0xFF7A1F2E),
            accentStrong = Color(0xFF621825), accentSoft = Color(0xFFF5E5E7), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF5A1522), railActive = Color(0xFF6C1F2D), railInk = Color(0xFFFBF1EE),
            railMuted = Color(0xFFE1BFC3),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF120C0D), surface = Color(0xFF1A1213), sunken = Color(0xFF221819),
            line = Color(0xFF302325), lineStrong = Color(0xFF433234), ink = Color(0xFFF1E9EA),
            muted = Color(0xFFB19EA1), faint = Color(0xFF7A686B), accent = Color(0xFFD9B26A),
            accentStrong = Color(0xFFE6C58A), accentSoft = Color(0xFF2C2216), onAccent = Color(0xFF1A1108),
            rail = Color(0xFF3A0F17), railActive = Color(0xFF4A1720), railInk = Color(0xFFF6EBE9),
            railMuted = Color(0xFFD2B3B7),
        )),

    AppTheme("konsol", "Konsol", "Padat seperti terminal data: huruf rapat, menu grafit, aksen amber — muat lebih banyak angka.",
        LightPalette.copy(
            canvas = Color(0xFFE9EAEB), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF2F3F4),
            line = Color(0xFFD8DADC), lineStrong = Color(0xFFBABDC1), ink = Color(0xFF111315),
            muted = Color(0xFF50555B), faint = Color(0xFF868B91), accent = Color(0xFF985A00),
            accentStrong = Color(0xFF7C4900), accentSoft = Color(0xFFFBEED7), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF17181A), railActive = Color(0xFF232528), railInk = Color(0xFFECEDED),
            railMuted = Color(0xFFA3A8AD),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF0C0D0E), surface = Color(0xFF141517), sunken = Color(0xFF1B1D1F),
            line = Color(0xFF26282B), lineStrong = Color(0xFF36393D), ink = Color(0xFFE6E7E8),
            muted = Color(0xFF9CA1A7), faint = Color(0xFF676C72), accent = Color(0xFFF2A93B),
            accentStrong = Color(0xFFF6BD66), accentSoft = Color(0xFF2B2210), onAccent = Color(0xFF140D00),
            rail = Color(0xFF08090A), railActive = Color(0xFF16171A), railInk = Color(0xFFE6E7E8),
            railMuted = Color(0xFF9CA1A7),
        )),

    AppTheme("tosca", "Tosca", "Sudut membulat, menu samping melayang, warna tosca yang teduh — santai dan ramah.",
        LightPalette.copy(
            canvas = Color(0xFFEDF5F3), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF0F6F4),
            line = Color(0xFFDBE8E4), lineStrong = Color(0xFFC1D6D0), ink = Color(0xFF12302B),
            muted = Color(0xFF4F6B65), faint = Color(0xFF78948E), accent = Color(0xFF0F7A6D),
            accentStrong = Color(0xFF0B6358), accentSoft = Color(0xFFD6EEE8), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF0B6358), railActive = Color(0xFF0F7A6D), railInk = Color(0xFFFFFFFF),
            railMuted = Color(0xFFD6EEE8),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF0A1614), surface = Color(0xFF11201D), sunken = Color(0xFF172A26),
            line = Color(0xFF1F3530), lineStrong = Color(0xFF2C4841), ink = Color(0xFFE3F1EE),
            muted = Color(0xFF9BB8B1), faint = Color(0xFF65827B), accent = Color(0xFF4FC6B3),
            accentStrong = Color(0xFF74D4C4), accentSoft = Color(0xFF163631), onAccent = Color(0xFF06201C),
            rail = Color(0xFF172A26), railActive = Color(0xFF1F3530), railInk = Color(0xFFE3F1EE),
            railMuted = Color(0xFF9BB8B1),
        )),

    AppTheme("buku-besar", "Buku Besar", "Kertas pembukuan: garis tebal & garis ganda, judul serif, tinta merah — akuntansi klasik.",
        LightPalette.copy(
            canvas = Color(0xFFF7F7F5), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF3F3F0),
            line = Color(0xFFE2E1DC), lineStrong = Color(0xFFC9C7C0), ink = Color(0xFF171717),
            muted = Color(0xFF56554F), faint = Color(0xFF8D8B84), accent = Color(0xFF9F1D2C),
            accentStrong = Color(0xFF831624), accentSoft = Color(0xFFF7E3E5), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF831624), railActive = Color(0xFF9F1D2C), railInk = Color(0xFFFFFFFF),
            railMuted = Color(0xFFF7E3E5),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF111110), surface = Color(0xFF181817), sunken = Color(0xFF1F1F1D),
            line = Color(0xFF2C2C29), lineStrong = Color(0xFF403F3B), ink = Color(0xFFECEBE7),
            muted = Color(0xFFA5A39C), faint = Color(0xFF716F69), accent = Color(0xFFE5737F),
            accentStrong = Color(0xFFEC8F99), accentSoft = Color(0xFF35191C), onAccent = Color(0xFF1D0A0C),
            rail = Color(0xFF1F1F1D), railActive = Color(0xFF2C2C29), railInk = Color(0xFFECEBE7),
            railMuted = Color(0xFFA5A39C),
        )),

    AppTheme("jelas", "Jelas", "Kontras tinggi, huruf lebih besar, garis tebal — nyaman untuk mata yang cepat lelah.",
        LightPalette.copy(
            canvas = Color(0xFFFFFFFF), surface = Color(0xFFFFFFFF), sunken = Color(0xFFEEEEEE),
            line = Color(0xFF767676), lineStrong = Color(0xFF1A1A1A), ink = Color(0xFF000000),
            muted = Color(0xFF2E2E2E), faint = Color(0xFF595959), accent = Color(0xFF000000),
            accentStrong = Color(0xFF262626), accentSoft = Color(0xFFFFF1A8), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF262626), railActive = Color(0xFF000000), railInk = Color(0xFFFFFFFF),
            railMuted = Color(0xFFFFF1A8),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF000000), surface = Color(0xFF000000), sunken = Color(0xFF1C1C1C),
            line = Color(0xFF8F8F8F), lineStrong = Color(0xFFE6E6E6), ink = Color(0xFFFFFFFF),
            muted = Color(0xFFE0E0E0), faint = Color(0xFFB3B3B3), accent = Color(0xFFFFD400),
            accentStrong = Color(0xFFFFE04D), accentSoft = Color(0xFF332B00), onAccent = Color(0xFF000000),
            rail = Color(0xFF1C1C1C), railActive = Color(0xFF8F8F8F), railInk = Color(0xFFFFFFFF),
            railMuted = Color(0xFFE0E0E0),
        )),

    AppTheme("studio", "Studio", "Abu sejuk dengan aksen indigo.",
        LightPalette.copy(
            canvas = Color(0xFFF4F5F7), surface = Color(0xFFFFFFFF), sunken = Color(0xFFECEEF1),
            line = Color(0xFFDFE2E7), lineStrong = Color(0xFFC8CCD4), ink = Color(0xFF16181D),
            muted = Color(0xFF5F6673), faint = Color(0xFF949AA5), accent = Color(0xFF4F46E5),
            accentStrong = Color(0xFF4338CA), accentSoft = Color(0xFFE8E7FD), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF4338CA), railActive = Color(0xFF4F46E5), railInk = Color(0xFFFFFFFF),
            railMuted = Color(0xFFE8E7FD),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF0D0F14), surface = Color(0xFF15181F), sunken = Color(0xFF1C2029),
            line = Color(0xFF272C36), lineStrong = Color(0xFF353B47), ink = Color(0xFFE9EBEF),
            muted = Color(0xFF9AA2B1), faint = Color(0xFF676E7C), accent = Color(0xFF8B85F5),
            accentStrong = Color(0xFFA29DFA), accentSoft = Color(0xFF1E1C35), onAccent = Color(0xFF0D0F14),
            rail = Color(0xFF1C2029), railActive = Color(0xFF272C36), railInk = Color(0xFFE9EBEF),
            railMuted = Color(0xFF9AA2B1),
        )),

    AppTheme("terra", "Terra", "Krem dan terakota, lebih lembut di mata.",
        LightPalette.copy(
            canvas = Color(0xFFFAF6F1), surface = Color(0xFFFFFFFF), sunken = Color(0xFFF3ECE3),
            line = Color(0xFFE8DED1), lineStrong = Color(0xFFD6C7B4), ink = Color(0xFF241D17),
            muted = Color(0xFF6F6155), faint = Color(0xFFA29485), accent = Color(0xFFB2542F),
            accentStrong = Color(0xFF974426), accentSoft = Color(0xFFF8E5DA), onAccent = Color(0xFFFFFFFF),
            rail = Color(0xFF974426), railActive = Color(0xFFB2542F), railInk = Color(0xFFFFFFFF),
            railMuted = Color(0xFFF8E5DA),
        ),
        DarkPalette.copy(
            canvas = Color(0xFF14100D), surface = Color(0xFF1C1714), sunken = Color(0xFF241E19),
            line = Color(0xFF332A23), lineStrong = Color(0xFF443930), ink = Color(0xFFF0E8E0),
            muted = Color(0xFFA89686), faint = Color(0xFF75665A), accent = Color(0xFFE08A63),
            accentStrong = Color(0xFFECA27F), accentSoft = Color(0xFF2D1D15), onAccent = Color(0xFF14100D),
            rail = Color(0xFF241E19), railActive = Color(0xFF332A23), railInk = Color(0xFFF0E8E0),
            railMuted = Color(0xFFA89686),
        )),
)

/** Tema dengan [id] tersebut; bila tidak ditemukan, tema bawaan. */
fun themeOf(id: String): AppTheme = THEMES.firstOrNull { it.id == id } ?: THEMES.first { it.id == DEFAULT_THEME }
