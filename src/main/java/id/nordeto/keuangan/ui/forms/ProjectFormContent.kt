/*
 * Renders the project form fields, writing each edit straight into caller-owned MutableState
 * holders and calling errors.touch with that field's key, while errors.of supplies each field's
 * message. Start date and client come from MulaiPelanggan, placed side by side in a Row on tablets
 * and stacked otherwise. Only when creating does it add a fund card fed by selainProyek(accounts,
 * user.id), plus a hint.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.TextInput

/**
 * Form body: name, start date/client, note and, when creating, the fund section.
 */
@Composable
internal fun ProjectFormContent(
    tablet: Boolean,
    errors: FieldErrors,
    note: MutableState<String>,
    creating: Boolean,
    user: CurrentUser,
    name: MutableState<String>,
    startedOn: MutableState<String>,
    client: MutableState<String>,
    fund: MutableState<Long?>,
    fundAccountId: MutableState<Int?>,
    accounts: List<Account>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextInput(
            label = "Nama", value = name.value,
            onChange = { name.value = it; errors.touch("name") },
            placeholder = "mis. Katering rumahan, Jasa titip", error = errors.of("name"),
            maxLength = 50,
        )
        // The hint is shown only while errors.of("name") returns null.
        if (errors.of("name") == null) {
            // Trimming means a name of "  Katering  " previews as "Proyek: Katering", and a blank
            // name previews as "Proyek: …".
            Hint(if (creating) "Dompetnya otomatis bernama \"Proyek: ${name.value.trim().ifEmpty { "…" }}\"." else "Dompetnya ikut berganti nama.")
        }
    }

    // MulaiPelanggan is invoked with two Modifiers, so each layout places the
    // same fields differently.
    MulaiPelanggan(startedOn, errors, client).let { mulaiPelanggan ->
        if (tablet) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Both fields get weight(1f), so they split the row width equally.
                mulaiPelanggan(Modifier.weight(1f), Modifier.weight(1f))
            }
        } else {
            // In the stacked layout, only the second field gets 4dp of top padding.
            mulaiPelanggan(Modifier, Modifier.padding(top = 4.dp))
        }
    }

    TextInput(
        label = "Catatan", value = note.value,
        onChange = { note.value = it; errors.touch("note") },
        placeholder = "mis. Pesanan 50 kotak, selesai akhir bulan",
        error = errors.of("note"), singleLine = false,
    )

    // Dana proyek — hanya saat membuat.
    if (creating) {
        val sumberDana = selainProyek(accounts, user.id)
        SoftCard(Modifier.fillMaxWidth()) {
            // Content is called with the ProjectFormFundContent instance as its receiver.
            with(ProjectFormFundContent(fund, errors, sumberDana, fundAccountId)) { Content() }
        }
        Hint("Hasil = pemasukan − pengeluarannya. Isi dan tarik dana hanya memindah uang, tidak dihitung.")
    }
}
