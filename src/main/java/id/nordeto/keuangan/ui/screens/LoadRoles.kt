/*
 * Suspends on the API's roles call and returns the listed role details.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.RoleDetail

private suspend fun loadRoles(api: KeuanganApi): List<RoleDetail> =
    api.roles().data
