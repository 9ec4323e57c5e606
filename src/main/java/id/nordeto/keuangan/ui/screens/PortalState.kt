/*
 * Holds the observable state of the payment portal screen and fills it from the container's
 * portal. load must run first: it fetches the catalog once, decides availability from the managed
 * flag and the catalog's plans, then reads the billing summary. A 404 for an owner triggers
 * enrollment, and other failures become a problem message. open, plans and canOrder are recomputed
 * from data and catalog on every read.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.ApiFailure
import id.nordeto.keuangan.data.PortalBilling
import id.nordeto.keuangan.data.PortalCatalog
import id.nordeto.keuangan.data.PortalInvoice
import id.nordeto.keuangan.data.PortalPlan

class PortalState(private val container: AppContainer, val owner: Boolean) {
    var data: PortalBilling? by mutableStateOf(null)
    var catalog: PortalCatalog? by mutableStateOf(null)
    var problem: String? by mutableStateOf(null)
    /** Apakah bagian portal tersedia: langganan terkelola atau katalog punya paket. */
    var available: Boolean by mutableStateOf(false)
        /**
         * Only load changes this, so the screen can rely on it matching the last load.
         */
        private set

    /** Tagihan yang bisa dibayar atau sedang menunggu verifikasi. */
    val open: List<PortalInvoice> get() = data?.invoices.orEmpty().filter {
        it.payable || it.status == "menunggu_verifikasi"
    }

    val plans: List<PortalPlan> get() = catalog?.plans.orEmpty()

    /** Boleh memesan: hanya pemilik, ada paket, dan tanpa tagihan terbuka. */
    val canOrder: Boolean
        get() = data != null && owner && plans.isNotEmpty() && open.isEmpty()

    suspend fun load(
        managed: Boolean,
        onEnrolled: (String) -> Unit,
    ) {
        val portal = container.portal
        // Cleared first so a retry that succeeds does not keep showing the previous message.
        problem = null
        // Katalog dimuat sekali, lalu tagihan.
        if (catalog == null) catalog = portal.catalog()

        // Tanpa paket dan bukan langganan terkelola, bagian portal tidak tersedia.
        available = managed || plans.isNotEmpty()
        // Returning here skips the summary request and leaves data unchanged.
        if (!available) return

        portal.summary().onSuccess { data = it }.onFailure { failure ->
            val status = (failure as? ApiFailure)?.status
            // Only an owner may enroll; a non-owner with 404 gets the message in the else branch
            // instead.
            if (status == 404 && owner) {
                // Belum terdaftar di portal: pemilik mendaftarkannya di sini.
                portal.enroll().fold(
                    onSuccess = {
                        data = it
                        onEnrolled("Langganan terhubung ke portal pembayaran.")
                    },
                    onFailure = { error ->
                        // Pesan server yang dikenali diganti dengan petunjuk.
                        val pesan = error.message.orEmpty()
                        problem = when {
                            // Matched case-insensitively on substrings of the server message, and
                            // the first matching branch wins.
                            pesan.contains("sudah terdaftar", ignoreCase = true) ->
                                "Nomor HP Kepala keluarga sudah dipakai akun lain di portal pembayaran. " +
                                    "Ganti dengan nomor lain di Profil, atau hubungi layanan pelanggan untuk menggabungkannya."
                            pesan.contains("belum punya", ignoreCase = true) ->
                                "Portal pembayaran memerlukan nomor HP Kepala keluarga. " +
                                    "Isi dulu di Profil, lalu buka lagi layar ini."
                            pesan.isBlank() -> "Langganan belum bisa dihubungkan ke portal pembayaran."
                            else -> pesan
                        }
                    },
                )
            } else {
                // status is null when the failure is not an ApiFailure, so failure.message is
                // used, and a null message leaves problem null.
                problem = when (status) {
                    404 -> "Langganan keluarga ini belum terhubung ke portal pembayaran. Minta Kepala keluarga membuka layar ini."
                    403 -> "Tagihan langganan hanya bisa dibuka Kepala keluarga."
                    else -> failure.message
                }
            }
        }
    }

    suspend fun refresh() {
        // Failures are ignored, so data and problem keep their previous values.
        container.portal.summary().onSuccess { data = it }
    }
}
