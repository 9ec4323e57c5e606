/*
 * Shows a form that creates a new account or edits the given one, with field values held in
 * Compose state and seeded from that account or from defaults. On submit it checks the name and,
 * for new accounts, the opening balance locally. It then launches a coroutine that asks the
 * repository to create or update the account. On success it renews the idempotency key and calls
 * onSaved; on failure it passes the error to errors.fromServer. Every field edit calls
 * errors.touch with that field's name. New accounts get opening balance and date inputs, while
 * existing ones show AccountBalanceContent in a card.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.KeuanganApp
import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.UserOption
import id.nordeto.keuangan.ui.components.OptionField
import id.nordeto.keuangan.ui.components.Option
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.rememberIdempotencyKey
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.hariIni

import kotlinx.coroutines.launch

@Composable
internal fun AccountForm(
    account: Account?,
    users: List<UserOption>,
    onSaved: () -> Unit,
    onCancel: () -> Unit
) {
    val tablet = LocalAppLayout.current.isTablet
    // These names are the keys that reject, of and touch use below, so a new field needs its name
    // added here.
    val errors = rememberFieldErrors("type", "name", "note", "owner_id", "opening_balance", "opening_date")
    val editing = account != null

    var type by remember { mutableStateOf(account?.type ?: "cash") }
    var name by remember { mutableStateOf(account?.name ?: "") }
    var ownerId by remember { mutableStateOf(account?.ownerId ?: BERSAMA) }
    var note by remember { mutableStateOf(account?.note ?: "") }
    // The balance starts at 0L, so the null check on submit only fails after the balance input has
    // set the value to null.
    val opening = remember { mutableStateOf<Long?>(0L) }
    val openingDate = remember { mutableStateOf(hariIni().toString()) }
    val container = (LocalContext.current.applicationContext as KeuanganApp).container
    // The key stays the same across failed attempts and is renewed only after a successful save,
    // so a retried create sends the same key.
    val key = rememberIdempotencyKey()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }

    FormHost(
        title = if (editing) "Edit akun" else "Akun baru",
        onDismiss = onCancel,
        onSubmit = {
            // The same checks and calls as the container's account form; owner 0 is sent as null.
            errors.clear()
            if (name.isBlank()) errors.reject("name", "Isi nama akunnya.")
            else if (account == null && opening.value == null) errors.reject("opening_balance", "Isi saldo awal (tulis 0 bila kosong).")
            else {
                // busy is cleared only after the success or failure handler has run.
                busy = true
                scope.launch {
                    val owner = ownerId.takeIf { it != BERSAMA }
                    container.repository.call {
                        // Name, type and note are passed as new state holders built from current
                        // values, while opening and openingDate are passed as the live holders.
                        // Only create receives the idempotency key.
                        if (account == null) createAccountResult(this, owner, key, mutableStateOf(name), mutableStateOf(type), mutableStateOf(note), opening, openingDate)
                        else updateAccountResult(this, account, owner, mutableStateOf(name), mutableStateOf(type), mutableStateOf(note))
                    }.onSuccess { key.renew(); onSaved() }.onFailure { errors.fromServer(it) }
                    busy = false
                }
            }
        },
        busy = busy,
        error = errors.general,
    ) {
        // Picking a type also changes the note label and placeholder below, because isBank is
        // recomputed from type.
        AccountTypeTiles(type, errors.of("type")) {
            type = it; errors.touch("type")
        }
        TextInput("Nama akun", name, {
            name = it; errors.touch("name")
        }, placeholder = "mis. Dompet Ayah, Rekening bersama", error = errors.of("name"), maxLength = 60)

        // Bank accounts use the note for the account number and holder name;
        // other types keep a plain note.
        val isBank = type == "bank"
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextInput(
                if (isBank) "Nomor rekening & atas nama" else "Catatan",
                note, {
                    note = it; errors.touch("note")
                },
                singleLine = false,
                placeholder = if (isBank) "mis. 0123456789 a.n. Ayah" else "mis. disimpan di laci kamar",
                error = errors.of("note")
            )
            // The hint appears only while the note has no error, so the error text takes its
            // place.
            if (errors.of("note") == null) Hint(
                if (isBank) "Disimpan sebagai catatan akun."
                else "Mis. tempat menyimpan uangnya."
            )
        }

        // While editing, keep a stored owner that is no longer among the
        // options visible (labelled) instead of silently reassigning it.
        // Each option shows the name plus the role, when there is one.
        val ownerOptions = buildList {
            // A user named Ani with roleLabel "Admin" shows as "Ani (Admin)"; with no roleLabel it
            // shows as just "Ani".
            users.forEach { add(Option(it.id, "${it.name}${it.roleLabel?.let { r -> " ($r)" } ?: ""}")) }
            val oldOwner = account?.ownerId
            // At this point none checks only the user options added so far, because the shared
            // option is appended afterwards.
            if (oldOwner != null && none { it.value == oldOwner }) {
                add(Option(oldOwner, (account?.owner ?: "—") + " (nonaktif)"))
            }
            // The shared, no-holder option is always the last entry.
            add(Option(BERSAMA, "Bersama (tanpa pemegang)"))
        }
        OptionField(
            "Pemegang", ownerOptions, ownerId, {
                ownerId = it; errors.touch("owner_id")
            },
            error = errors.of("owner_id"),
            supporting =
                "Pengeluaran dari akun ini dihitung atas nama pemegangnya. " +
                "Anggota yang tidak mengelola semua transaksi hanya bisa " +
                "mencatat dari akun yang ia pegang atau akun bersama."
        )

        // Opening balance is only entered for new accounts; existing accounts
        // show a read-only summary instead.
        if (account == null) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // SaldoField returns a composable that takes two modifiers: the first goes to the
                // balance input and the second to the date input.
                val saldo: @Composable (Modifier, Modifier) -> Unit = { saldoMod, lastMod ->
                    SaldoField(opening, errors, openingDate)(saldoMod, lastMod)
                }
                // On tablets the balance and date sit side by side with equal widths. On phones
                // they stack, and the date input gets top padding.
                if (tablet) Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight is only available here because this call runs inside the Row's scope.
                    saldo(Modifier.weight(1f), Modifier.weight(1f))
                } else {
                    saldo(Modifier, Modifier.padding(top = 10.dp))
                }
                Hint("Uang di akun ini saat mulai dicatat; tulis 0 bila kosong. Dicatat sebagai \"Saldo awal\", bukan pemasukan.")
            }
        } else SoftCard(Modifier.fillMaxWidth()) { AccountBalanceContent(account) }
    }
}
