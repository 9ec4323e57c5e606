/*
 * Shows a button that sets the shared similar flag to true when clicked; nothing here resets the
 * flag, so its owner must.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import id.nordeto.keuangan.ui.components.KpButton

@Composable
internal fun SimilarButton(similar: MutableState<Boolean>, m: Modifier) {
    KpButton(
        onClick = { similar.value = true },
        modifier = m,
    ) {
        // Long captions are cut to one line with an ellipsis instead of wrapping.
        Text(text = "Buat transaksi serupa", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
