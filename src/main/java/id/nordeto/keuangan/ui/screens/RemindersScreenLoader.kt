/*
 * Requests reminder settings and returns just the data field of the response.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun loadReminderSettings(keuanganApi: KeuanganApi) = keuanganApi.reminderSettings().data
