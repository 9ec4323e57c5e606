/*
 * Fetches one bill by id and returns only the data inside the response.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.KeuanganApi

/** Loads one bill's detail. */
internal class LoadBillAction(
    private val id: Int,
) {
    suspend operator fun invoke(api: KeuanganApi): Bill = api.bill(id).data
}
