/*
 * Draws the body of a form that finishes a project: a summary card, a choice of account to receive
 * the leftover amount, a finish date and a closing note. Every input is kept in MutableState
 * objects the caller passes in. Account picks write toAccountId, the date picker writes dateText,
 * and the "more" button writes semua. After each change the field is reported to errors, so
 * messages from errors.of can appear under the matching input.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.components.DateField
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpTextButton
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.screens.KasRadioCard
import id.nordeto.keuangan.ui.theme.Kp

/**
 * Holds references to caller-owned state only, so reading the same MutableState objects elsewhere
 * shows exactly what this form last wrote.
 */
internal class ProjectFinishFormContent(
    private val project: Project,
    private val sisa: Long,
    private val user: CurrentUser,
    private val semua: MutableState<Boolean>,
    private val errors: FieldErrors,
    private val toAccountId: MutableState<Int?>,
    private val dateText: MutableState<String>,
) {
    @Composable
    operator fun invoke(accounts: List<Account>) {
        SoftCard(Modifier.fillMaxWidth()) {
            finishSummary(project, sisa)
        }

        // ke mana sisanya dipindahkan
        val aktif = accounts.filter { it.isActive && it.type != "proyek" }
        // Accounts owned by the current user come first, then all accounts sort by name. Inactive
        // accounts and those of type "proyek" are never offered.
        val akun = aktif.sortedWith(
            compareByDescending<Account> { it.ownerId == user.id }.thenBy { it.name },
        )

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Sisa ${rupiah(sisa)} dipindah ke",
                color = Kp.colors.ink,
                style = MaterialTheme.typography.labelMedium,
            )
            // only the first three are shown until "show all" is chosen, unless the selection lies beyond them
            val terpilih = akun.indexOfFirst { it.id == toAccountId.value }
            // When nothing is selected, indexOfFirst returns -1, which is below PENAMPUNG_AWAL, so
            // the list is shortened. With four or fewer accounts the full list always shows.
            // Example: six accounts with the selection at index 5 show all six, so the chosen card
            // stays visible.
            val pilihan = if (!semua.value && akun.size > 4 && terpilih < PENAMPUNG_AWAL) akun.take(PENAMPUNG_AWAL) else akun
            for (acc in pilihan) {
                KasRadioCard(
                    title = acc.name,
                    description = "Saldo jadi ${rupiah(acc.balance + sisa)}",
                    selected = toAccountId.value == acc.id,
                    onSelect = {
                        toAccountId.value = acc.id
                        errors.touch("to_account_id")
                    },
                )
            }
            // Appears only when the list was shortened, and its label counts the hidden accounts.
            // Setting semua keeps the full list open on later recompositions.
            if (pilihan.size < akun.size) {
                KpTextButton(
                    onClick = { semua.value = true },
                    contentPadding = PaddingValues(horizontal = 0.dp),
                ) {
                    Text(moreKasLabel(hidden = akun.size - pilihan.size))
                }
            }
            if (akun.isEmpty()) {
                Hint("Belum ada akun aktif untuk menampung sisanya. Tambahkan akun dulu di Akun & dompet.")
            }
            errors.of("to_account_id")?.let {
                Text(
                    text = it,
                    color = Kp.colors.bad,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // kapan selesai: tidak boleh mundur sebelum mulai mengerjakan
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // If dateText cannot be parsed, for example when it is empty, the field shows today.
            // The picker's earliest allowed date is the project's start date.
            DateField(
                label = "Tanggal selesai",
                value = parseTanggal(dateText.value) ?: hariIni(),
                onChange = {
                    dateText.value = it.toString()
                    errors.touch("date")
                },
                min = parseTanggal(project.startedOn),
                error = errors.of("date"),
            )
            // The hint is hidden while a date error is shown, so the two messages never stack.
            if (errors.of("date") == null) {
                Hint("Tidak boleh sebelum tanggal mulai (${tanggal(project.startedOn)}).")
            }
        }
        InfoPlate(
            "Setelah selesai, dompetnya ditutup dan tidak bisa dipakai mencatat. " +
                "Angkanya tetap, dan bisa dibuka lagi.",
        )
    }
}
