/*
 * Suspends on the API's bills() call and unwraps its data list.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.KeuanganApi

/**
 * Nothing is caught here, so exceptions from bills() reach the caller.
 */
suspend fun KeuanganApi.loadBills(): List<Bill> = bills().data
