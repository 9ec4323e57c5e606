/*
 * Binds a payload to an idempotency key for one later create request.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.ProjectPayload
import id.nordeto.keuangan.ui.components.IdempotencyKey

/** Panggilan create project dengan idempotency key. */
internal class CreateProjectResult(
    private val payload: ProjectPayload,
    private val key: IdempotencyKey
) {
    /**
     * Sends the key's value and returns only the response's data field.
     */
    suspend fun call(api: KeuanganApi): Project = api.createProject(payload, key.value).data
}
