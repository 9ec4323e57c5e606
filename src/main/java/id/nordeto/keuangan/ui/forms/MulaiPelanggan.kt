/*
 * Renders a start-date picker and a required client text field, both bound to caller-owned
 * MutableState. Every edit writes the new value back, marks the field touched in the shared
 * FieldErrors and shows that field's error under the keys "started_on" and "client".
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal

/**
 * Baris formulir proyek berisi tanggal mulai dan pelanggan; tanggal kosong atau
 * tidak valid ditampilkan sebagai hari ini.
 */
class MulaiPelanggan(
    private val startedOn: MutableState<String>,
    private val errors: FieldErrors,
    private val client: MutableState<String>,
) {
    /**
     * Each field takes its own modifier, so the caller decides how the two are laid out.
     */
    @Composable
    operator fun invoke(dateModifier: Modifier, clientModifier: Modifier) {
        // When parseTanggal gives null, the picker shows hariIni(), but startedOn keeps its old
        // text until the user picks a date.
        DateField(
            label = "Tanggal mulai",
            value = parseTanggal(startedOn.value) ?: hariIni(),
            onChange = { startedOn.value = it.toString(); errors.touch("started_on") },
            modifier = dateModifier,
            error = errors.of("started_on"),
        )
        // The client value is stored exactly as typed, with maxLength 80 passed on to TextInput.
        TextInput(
            label = "Pelanggan",
            value = client.value,
            onChange = { client.value = it; errors.touch("client") },
            modifier = clientModifier,
            placeholder = "mis. Bu Rina",
            error = errors.of("client"),
            required = true,
            maxLength = 80,
        )
    }
}
