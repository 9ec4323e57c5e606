/*
 * Sends the edited reminder settings to the API and returns the data field of its response.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.ReminderSettings

internal suspend fun saveReminderSettings(keuanganApi: KeuanganApi, reminderSettings: ReminderSettings) =
    keuanganApi.updateReminderSettings(reminderSettings).data
