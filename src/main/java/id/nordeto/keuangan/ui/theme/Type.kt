/*
 * Defines the app's text styles on the bundled Inter family. A private helper builds each
 * TextStyle from a size, a line height and a weight, and the Material 3 Typography fills all
 * fifteen roles from it. Num and Overline stand outside the Typography. Num sets only the weight
 * and the tnum feature, leaving family and size unset.
 */
package id.nordeto.keuangan.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import id.nordeto.keuangan.R

/** Font utama aplikasi (Inter), dibundel di `res/font/`. */
val Inter: FontFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
)

/**
 * Sizes are whole sp values: gaya(14, 20, FontWeight.SemiBold) gives 14.sp text on a 20.sp line.
 * Letter spacing is zero for every style it builds.
 */
private fun gaya(size: Int, line: Int, weight: FontWeight) =
    TextStyle(
        fontFamily = Inter,
        fontSize = size.sp,
        lineHeight = line.sp,
        letterSpacing = 0.sp,
        fontWeight = weight,
    )

/**
 * Several roles share values: all three display roles are 32/40 Bold, and titleMedium, titleSmall
 * and labelLarge are 14/20 SemiBold. Each is still its own call, so editing one role leaves the
 * others unchanged. Overline repeats labelMedium's 13/18 Medium but is built separately.
 */
val KeuanganTypography = Typography(
    displayLarge   = gaya(32, 40, FontWeight.Bold),
    displayMedium  = gaya(32, 40, FontWeight.Bold),
    displaySmall   = gaya(32, 40, FontWeight.Bold),
    headlineLarge  = gaya(24, 32, FontWeight.Bold),
    headlineMedium = gaya(24, 32, FontWeight.Bold),
    headlineSmall  = gaya(20, 28, FontWeight.SemiBold),
    titleLarge     = gaya(16, 24, FontWeight.SemiBold),
    titleMedium    = gaya(14, 20, FontWeight.SemiBold),
    titleSmall     = gaya(14, 20, FontWeight.SemiBold),
    bodyLarge      = gaya(14, 20, FontWeight.Normal),
    bodyMedium     = gaya(14, 20, FontWeight.Normal),
    bodySmall      = gaya(13, 18, FontWeight.Normal),
    labelLarge     = gaya(14, 20, FontWeight.SemiBold),
    labelMedium    = gaya(13, 18, FontWeight.Medium),
    labelSmall     = gaya(13, 16, FontWeight.Medium),
)

/** Style untuk nominal rupiah: SemiBold + tabular figures agar kolom angka sejajar. */
val Num: TextStyle = TextStyle(
    fontWeight = FontWeight.SemiBold,
    fontFeatureSettings = "tnum",
)

/** Tipe overline: Inter 13/18 Medium. */
val Overline: TextStyle = TextStyle(
    fontFamily = Inter,
    fontSize = 13.sp,
    lineHeight = 18.sp,
    letterSpacing = 0.sp,
    fontWeight = FontWeight.Medium,
)
