/*
 * Delegates to settings() and returns its Envelope of Settings without unwrapping it.
 */
package id.nordeto.keuangan.ui

import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Settings

internal suspend fun KeuanganApi.signedInSettings(): Envelope<Settings> = settings()
