/*
 * Suspends on the API's user-options call and returns only its data list.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.UserOption

internal suspend fun fetchUserOptions(api: KeuanganApi): List<UserOption> =
    api.userOptions().data
