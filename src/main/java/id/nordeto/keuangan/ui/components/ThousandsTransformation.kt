/*
 * Displays the input with a dot every three characters from the right, without changing the stored
 * text, and maps cursor offsets both ways.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal object ThousandsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val out = StringBuilder()
        digits.forEachIndexed { i, c ->
            if (i > 0 && (digits.length - i) % 3 == 0) out.append('.')
            out.append(c)
        }
        val formatted = out.toString()
        return TransformedText(AnnotatedString(formatted), object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // count separators before this digit position
                var dots = 0
                // Same rule as the formatting loop, so offset 4 in 1234567 counts one dot and maps
                // to 5.
                for (j in 0 until offset) if (j > 0 && (digits.length - j) % 3 == 0) dots++
                return offset + dots
            }
            override fun transformedToOriginal(offset: Int): Int {
                var digitsSeen = 0
                var i = 0
                while (i < offset && digitsSeen < digits.length) {
                    // Steps over a dot without counting a digit, and stops early if the dot itself
                    // reaches the offset.
                    if (digitsSeen > 0 && (digits.length - digitsSeen) % 3 == 0) { i++; if (i >= offset) break }
                    i++; digitsSeen++
                }
                return digitsSeen.coerceIn(0, digits.length)
            }
        })
    }
}
