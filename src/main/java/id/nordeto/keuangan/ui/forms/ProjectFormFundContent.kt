/*
 * Renders the optional starting-fund section of the project form. It shows a money field, and once
 * the amount is above zero it adds an account picker and the balance effect on that account. Edits
 * are written back to the shared MutableState fields, and each edit marks its key as touched in
 * FieldErrors before that field's error is shown.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.ui.components.MoneyField
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.theme.Kp

/** Dana awal pada form proyek. */
internal class ProjectFormFundContent(
    private val fundState: MutableState<Long?>,
    private val errors: FieldErrors,
    private val sumber: List<Account>,
    private val fundAccountIdState: MutableState<Int?>,
) {

    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = "Dana awal (opsional)",
                    style = MaterialTheme.typography.titleLarge,
                    color = Kp.colors.ink,
                )
                Hint(
                    "Pindah saldo dari akun ke dompet usahanya pada tanggal mulai. Bisa diisi nanti lewat Isi dana.",
                )
            }

            // The value is read once, so the field and the positivity check below use the same
            // amount in this composition.
            val fund = fundState.value
            MoneyField(
                label = "Jumlah",
                value = fund,
                onChange = {
                    fundState.value = it
                    errors.touch("fund_amount")
                },
                error = errors.of("fund_amount"),
            )

            // A null or zero amount hides the picker, so 0 shows only the amount field while 1
            // shows both; the chosen account id stays in state while the picker is hidden.
            val fundPositive = fund != null && fund > 0

            if (fundPositive) {
                OptionField(
                    label = "Diambil dari akun",
                    options = accountOptions(sumber),
                    // No account has id 0, so an unset choice shows the placeholder.
                    selected = fundAccountIdState.value ?: 0,
                    onSelect = {
                        fundAccountIdState.value = it
                        errors.touch("fund_account_id")
                    },
                    error = errors.of("fund_account_id"),
                )
                // This is null when no account is picked yet or when the picked id is not in the
                // list.
                val fromAccount = sumber.firstOrNull { acc ->
                    acc.id == fundAccountIdState.value
                }
                // The amount is passed negated, so 50000 becomes -50000, because the fund leaves
                // this account.
                BalanceImpact(fromAccount, -fund)
            }
        }
    }
}
