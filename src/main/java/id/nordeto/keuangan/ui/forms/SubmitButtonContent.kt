/*
 * Draws a submit button's label, preceded by a small spinner and an 8dp gap while the busy flag is
 * set.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.theme.Kp

@Composable
internal fun RowScope.SubmitButtonContent(
    submitLabel: String,
    busy: MutableState<Boolean>,
) {
    // Reading busy.value here subscribes this composable, so flipping the flag recomposes it and
    // shows or hides the spinner.
    if (busy.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = Kp.colors.muted,
        )
        Spacer(Modifier.width(8.dp))
    }
    // The label renders in both states, so the button keeps its text while busy.
    Text(submitLabel, textAlign = TextAlign.Center)
}
