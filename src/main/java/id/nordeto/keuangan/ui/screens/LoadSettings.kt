/*
 * Fetches settings from the API and unwraps the response's data payload.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Settings

internal suspend fun loadSettings(api: KeuanganApi): Settings = api.settings().data
