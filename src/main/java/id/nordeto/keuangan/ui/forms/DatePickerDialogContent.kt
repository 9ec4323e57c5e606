package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.components.toLocalDate
import id.nordeto.keuangan.ui.tanggalPanjang

/**
 * Meant for a dialog's column content. The picker is driven entirely by the caller's state, so the
 * selection is read back from that state.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
internal fun ColumnScope.DatePickerDialogContent(
    state: DatePickerState,
) {
    DatePicker(
        state = state,
        // Fixed title above the headline.
        title = {
            Text(
                text = "Pilih tanggal",
                modifier = Modifier.padding(start = 24.dp, end = 12.dp, top = 16.dp),
            )
        },
        // Headline shows the selected date in long form.
        headline = {
            val label = tanggalPanjang(state.selectedDateMillis?.toLocalDate()?.toString())
            Text(
                text = label,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(start = 24.dp, end = 12.dp, bottom = 12.dp),
            )
        },
        // Calendar-only: hide the input-mode toggle so the picker can't switch into a
        // raw text/numeric date field.
        showModeToggle = false,
    )
}
