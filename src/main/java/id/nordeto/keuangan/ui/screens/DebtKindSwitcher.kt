/*
 * Shows a segmented control over the JENIS_HUTANG options and writes the chosen option into the
 * shared kind state, which the other debt-screen classes read when filtering debts and opening
 * new-debt forms.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.forms.JENIS_HUTANG

internal class DebtKindSwitcher(
    private val kind: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        // The highlighted option is always taken from kind.value, so an outside change to that
        // state also moves the selection.
        SegmentedChoice(options = JENIS_HUTANG, selected = kind.value, onSelect = {
            kind.value = it
        }, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}
