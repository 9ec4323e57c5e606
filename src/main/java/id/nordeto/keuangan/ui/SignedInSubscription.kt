/*
 * Calls subscription() and unwraps the envelope, returning only its data field.
 */
package id.nordeto.keuangan.ui

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Subscription

internal suspend fun KeuanganApi.signedInSubscription(): Subscription = subscription().data
