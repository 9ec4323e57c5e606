/*
 * Shared picker pieces for the bill and payment forms. ListPicker is a read-only field that opens
 * a dropdown: each option shows a title and a supporting line, and options that are not enabled
 * stay visible but cannot be picked. AccountPicker hands the accounts to OptionField through
 * accountOptions. labelStatus turns a period status code into a plain label and returns unknown
 * codes unchanged. NoPayableAccounts shows a note when no active account can be used. Only the
 * open or closed state of the menu lives inside ListPicker; the caller holds the selection and
 * passes the text to show back in as value.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.ui.components.KpField
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.kpFieldColors
import id.nordeto.keuangan.ui.theme.Kp

/** Satu pilihan [ListPicker]; yang tidak [enabled] tetap tampil, tetapi tidak bisa dipilih. */
internal class ListOption(
    val value: String,
    val title: String,
    val supporting: String,
    val enabled: Boolean,
)

/** Label status periode tagihan/cicilan dalam bahasa sehari-hari. */
internal fun String.labelStatus(): String = when (this) {
    "paid" -> "Lunas"
    "skipped" -> "Dilewati"
    "closed" -> "Ditutup"
    "overdue" -> "Lewat"
    "due" -> "Segera"
    "upcoming" -> "Nanti"
    else -> this
}

/** Dropdown dengan keterangan per pilihan; [value] adalah teks yang tampil di kolomnya. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ListPicker(
    label: String,
    value: String?,
    options: List<ListOption>,
    onSelect: (String) -> Unit,
    errorText: String?,
) {
    // Held with remember, not rememberSaveable, so the menu comes back closed after the Activity
    // is recreated.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The field is read-only and ignores typing, so its text changes only when the caller
        // updates value after onSelect. A null value becomes the empty string. One errorText both
        // fills the supporting line and sets the error state.
        KpField(
            value = value.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            placeholder = { Text("Pilih…", color = Kp.colors.muted) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            supportingText = errorText?.let { { Text(it) } },
            isError = errorText != null,
            colors = kpFieldColors(),
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // Dismissing the menu closes it without calling onSelect, so the current selection stays.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Options appear in list order. A disabled option has its title muted and enabled =
            // false, so tapping it neither selects it nor closes the menu.
            options.forEach { opt ->
                DropdownMenuItem(
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(opt.title, color = if (opt.enabled) Kp.colors.ink else Kp.colors.muted)
                            Text(opt.supporting, color = Kp.colors.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                    enabled = opt.enabled,
                    onClick = { onSelect(opt.value); expanded = false },
                )
            }
        }
    }
}

/** Pilihan akun dengan saldonya. */
@Composable
internal fun AccountPicker(
    label: String,
    selectedId: Int?,
    onSelect: (Int) -> Unit,
    errorText: String?,
    options: List<Account>,
) {
    // A null selectedId is passed to OptionField as 0, and the field is always marked required.
    OptionField(
        label = label,
        options = accountOptions(options),
        selected = selectedId ?: 0,
        onSelect = onSelect,
        error = errorText,
        required = true,
    )
}

/** Tidak ada akun aktif yang bisa dipakai untuk [action]. */
@Composable
internal fun NoPayableAccounts(action: String) {
    // The action text is inserted as is into the first sentence, between "untuk" and the full
    // stop.
    FormNote(
        "Belum ada akun aktif yang bisa dipakai untuk $action. " +
            "Tambahkan atau aktifkan akun di Akun & dompet, lalu buka lagi form ini.",
    )
}
