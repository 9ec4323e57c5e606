/*
 * Fetches the user options and returns only the response's data list.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.UserOption

internal suspend fun KeuanganApi.loadUserOptions(): List<UserOption> = userOptions().data
