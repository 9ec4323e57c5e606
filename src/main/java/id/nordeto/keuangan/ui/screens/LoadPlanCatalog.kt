/*
 * Suspends on the API's plans call and returns its data payload.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.PlanCatalog

private suspend fun loadPlanCatalog(api: KeuanganApi): PlanCatalog =
    api.plans().data
