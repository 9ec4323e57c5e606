/*
 * Saves reminder settings through the repository, shows a success or error notice, then clears the
 * caller's saving flag.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.ReminderSettings
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.notifyError
import id.nordeto.keuangan.ui.notifySuccess

/**
 * Persists the reminder settings, reports the outcome and clears the saving flag.
 */
internal suspend fun saveReminders(
    ctx: ScreenContext,
    body: ReminderSettings,
    saving: MutableState<Boolean>,
) {
    ctx.container.repository.call { saveReminderSettings(this, body) }.onSuccess {
        ctx.notifySuccess("Pengingat tersimpan.")
    }.onFailure {
        // Uses a fixed fallback text when the failure has no message.
        ctx.notifyError(it.message ?: "Pengingat gagal disimpan.")
    }
    // Reached after either callback, so the flag resets on success and failure alike.
    saving.value = false
}
