/*
 * Requests a test push through the repository and reports success or failure to the user.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.notifyError
import id.nordeto.keuangan.ui.notifySuccess

internal suspend fun sendTestPush(screenContext: ScreenContext, testing: MutableState<Boolean>) {
    val result = screenContext.container.repository.call { testPush().data }
    result.onSuccess {
        screenContext.notifySuccess("Notifikasi uji terkirim ke " + it.delivered + " perangkat Anda.")
    }
    result.exceptionOrNull()?.let {
        // When the exception has no message, a fixed fallback text is shown.
        screenContext.notifyError(it.message ?: "Notifikasi uji gagal dikirim.")
    }
    // testing is reset after either outcome.
    testing.value = false
}
