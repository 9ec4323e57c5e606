package id.nordeto.keuangan.ui

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.ui.components.MessageKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs a write and routes success back to the caller and failures to the banner. */
fun ScreenContext.act(scope: CoroutineScope, success: String, block: suspend KeuanganApi.() -> Any) {
    // Checked before launching, so a read-only tenancy never sends the request.
    if (readOnly) {
        notify("Langganan berakhir — data hanya bisa dibaca.")
        return
    }
    scope.launch {
        // Success goes to done, not notifySuccess; a failure without a message falls back to a
        // generic line.
        container.repository.call(block).onSuccess { done(success) }.onFailure {
            notifyError(it.message ?: "Gagal menyimpan.")
        }
    }
}

/** Posts a result line of the given kind through [ScreenContext.message]. */
fun ScreenContext.notifySuccess(text: String) = message(text, MessageKind.Success)
fun ScreenContext.notifyError(text: String) = message(text, MessageKind.Error)
fun ScreenContext.notifyInfo(text: String) = message(text, MessageKind.Info)
