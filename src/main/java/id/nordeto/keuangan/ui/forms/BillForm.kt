/*
 * Shows a form for creating or editing a recurring bill, seeding its fields from the bill being
 * edited, a one-off pending name, the given date or today. Field states are saveable and are
 * handed to BillFormBody inside FormData(loader). On submit the fields are checked in a fixed
 * order, then a BillPayload goes to the repository's create or update call on a coroutine. Success
 * ends the form through onDone with a message, and failure is routed into the field errors.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.BillPayload
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.LocalReadOnly
import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.parseTanggal
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.components.FormHost
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value

import java.time.LocalDate

import kotlinx.coroutines.launch

// Nama titipan untuk tagihan baru. Dibaca sekali, lalu langsung dikosongkan
// (lihat inisialisasi `name` di bawah).
internal var pendingBillName: String? = null

/**
 * Sentinel meaning the bill has no account; it is turned into a null accountId when the payload is
 * built.
 */
internal const val TANPA_AKUN = 0

/**
 * Pairs each stored kind value with its Indonesian label; "out" is also the default kind for a new
 * bill.
 */
internal val JENIS = listOf(
    "out" to "Biaya",
    "in" to "Pemasukan",
)

// Form tagihan rutin. Nominal wajib diisi; saat membayar tetap boleh diubah.
@Composable
fun BillForm(
    container: AppContainer,
    user: CurrentUser,
    date: String?,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
    bill: Bill? = null,
) {
    // Creating categories needs the categories.manage permission and an editable screen.
    val canCreateCategory = user.can("categories.manage") && !LocalReadOnly.current
    val createdCategories = remember { mutableStateOf<List<Category>>(emptyList()) }
    val tablet = LocalAppLayout.current.isTablet

    // The options are loaded through the repository with a loader keyed by user.id.
    val loader = rememberLoader(user.id) {
        container.repository.call { loadBillOptions(this) }
    }
    // Stays null until loading finishes; submit is disabled and ignored meanwhile.
    val options = loader.value

    val kind = rememberSaveable { mutableStateOf(bill?.kind ?: "out") }
    // A pending name is used only for a new bill and is cleared on first read, so it seeds a
    // single form.
    val name = rememberSaveable { mutableStateOf(bill?.name ?: pendingBillName.also { pendingBillName = null } ?: "") }
    val categoryId = rememberSaveable { mutableStateOf<Int?>(bill?.categoryId) }
    val amount = rememberSaveable { mutableStateOf(bill?.amount) }
    val everyMonths = rememberSaveable { mutableStateOf(bill?.everyMonths ?: 1) }
    val startsText = rememberSaveable {
        // The first due date comes from the bill, else the parsed date argument, else today, kept
        // as ISO text.
        mutableStateOf(bill?.startsOn ?: parseTanggal(date)?.toString() ?: hariIni().toString())
    }
    val accountId = rememberSaveable { mutableStateOf<Int?>(bill?.accountId ?: TANPA_AKUN) }
    val hasEnd = rememberSaveable { mutableStateOf(bill?.endsOn != null) }
    val endsText = rememberSaveable {
        // The end date defaults to one year after the start, which requires startsText to parse as
        // ISO.
        mutableStateOf(bill?.endsOn ?: LocalDate.parse(startsText.value).plusYears(1).toString())
    }
    val note = rememberSaveable { mutableStateOf(bill?.note ?: "") }
    // Passed to the body as locked when the bill already has history.
    val locked = bill?.hasHistory == true

    val busy = remember { mutableStateOf(false) }
    val errors = rememberFieldErrors(
        "name", "category_id", "amount", "every_months",
        "starts_on", "account_id", "ends_on", "note",
    )
    val scope = rememberCoroutineScope()
    // Latest end date offered, ten years from today.
    val farEnd = hariIni().plusYears(10)

    FormHost(
        if (bill == null) "Tambah tagihan rutin" else "Ubah tagihan",
        onDismiss,
        onSubmit = {
            if (options == null) return@FormHost
            errors.clear()
            val value = amount.value

            when {
                // Only the first failing check is reported, because the when stops at its first
                // match.
                name.value.isBlank() ->
                    errors.reject("name", "Isi nama tagihannya, mis. Listrik.")
                categoryId.value == null ->
                    errors.reject("category_id", "Pilih kategorinya.")
                value == null ->
                    errors.reject("amount", "Isi nominal biasanya. Saat membayar boleh diubah.")
                value <= 0L ->
                    errors.reject("amount", "Nominal harus lebih dari 0.")
                // Compares text; for yyyy-MM-dd strings text order matches date order, and an
                // equal end date passes.
                hasEnd.value && endsText.value < startsText.value ->
                    errors.reject("ends_on", "Tanggal selesai tidak boleh sebelum jatuh tempo pertama.")

                else -> {
                    // categoryId is non-null here since the null case was rejected above; a blank
                    // note becomes null.
                    val payload = BillPayload(
                        name = name.value.trim(),
                        kind = kind.value,
                        categoryId = categoryId.value!!,
                        accountId = accountId.value.takeIf { it != TANPA_AKUN },
                        amount = value,
                        everyMonths = everyMonths.value,
                        startsOn = startsText.value,
                        endsOn = if (hasEnd.value) endsText.value else null,
                        note = note.value.trim().ifEmpty { null },
                    )
                    // Reset after the call returns, whether it succeeded or failed.
                    busy.value = true
                    scope.launch {
                        val result = if (bill == null) {
                            container.repository.call { createBillResult(this, payload) }
                        } else {
                            container.repository.call { updateBillResult(this, payload, bill) }
                        }
                        // On success the message for a new bill adds the rupiah amount and the
                        // lowercased schedule, while an edit reports only the name; a failure is
                        // passed to errors.fromServer.
                        result
                            .onSuccess {
                                onDone(
                                    if (bill == null) {
                                        "Tagihan ${it.name} ${rupiah(it.amount)} ${it.schedule.lowercase()} tersimpan."
                                    } else {
                                        "Perubahan ${it.name} tersimpan."
                                    },
                                )
                            }
                            .onFailure { errors.fromServer(it) }
                        busy.value = false
                    }
                }
            }
        },
        busy = busy.value,
        error = errors.general,
        subtitle = bill?.name,
        submitLabel = if (bill == null) "Simpan tagihan" else "Simpan perubahan",
        submitEnabled = options != null,
    ) {
        FormData(loader) {
            BillFormBody(locked, name, errors, container, canCreateCategory, categoryId, amount, tablet, accountId, hasEnd, endsText, farEnd, note, bill, kind, everyMonths, startsText, createdCategories)(it)
        }
    }
}
