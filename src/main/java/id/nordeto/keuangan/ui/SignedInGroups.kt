/*
 * Delegates to groups() and returns its Envelope, which wraps the group list, unchanged.
 */
package id.nordeto.keuangan.ui

import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun KeuanganApi.signedInGroups(): Envelope<List<Group>> = groups()
