/*
 * Fetches the subscription, then its invoices, one after the other, and returns both in a Loaded.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun loadSubscriptionScreen(api: KeuanganApi): Loaded {
  val orgStatus = api.subscription().data
  val billingHistory = api.subscriptionInvoices().data
  return Loaded(orgStatus, billingHistory)
}
