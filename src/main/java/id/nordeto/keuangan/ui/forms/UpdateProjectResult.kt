/*
 * Binds an existing project to a payload for one later update.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.ProjectPayload

/**
 * Panggilan update project berdasarkan id project yang ada.
 */
internal class UpdateProjectResult(
    private val project: Project,
    private val payload: ProjectPayload
) {
    /**
     * Sends only the stored project's id with the payload, and returns the response's data.
     */
    suspend fun call(api: KeuanganApi): Project = api.updateProject(project.id, payload).data
}
