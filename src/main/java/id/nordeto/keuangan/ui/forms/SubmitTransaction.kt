/*
 * Lets callers create a transaction by passing an IdempotencyKey object, whose raw value goes to
 * the API along with the payload.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.data.TransactionPayload
import id.nordeto.keuangan.ui.components.IdempotencyKey

/**
 * Returns the API's Envelope as is, without unwrapping its data or catching errors.
 */
suspend fun KeuanganApi.submitTransaction(
    payload: TransactionPayload,
    key: IdempotencyKey,
): Envelope<Transaction> = createTransaction(payload, key.value)
