/*
 * Lists the password rules under a heading, flagging each unmet rule live as the shared next value
 * changes, then adds a note about leaked passwords.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.ui.theme.Kp

@Composable
internal fun ColumnScope.PasswordRules(next: MutableState<String>) {
    Text("Aturan kata sandi", color = Kp.colors.ink, style = MaterialTheme.typography.labelMedium)
    // Each line is flagged while its rule is not yet met.
    OrgCheckLine("Minimal 10 karakter" + if (next.value.isNotEmpty()) " (sekarang ${next.value.length})" else "", missing = next.value.length < 10)
    OrgCheckLine("Ada huruf", missing = next.value.none { it.isLetter() })
    // For example "abcdefghij" passes the length and letter lines but stays flagged here.
    OrgCheckLine("Ada angka", missing = next.value.none { it.isDigit() })
    // This note is text only; no leaked-password check is made in this code.
    Text(
        "Kata sandi yang pernah bocor di internet juga ditolak.",
        color = Kp.colors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
