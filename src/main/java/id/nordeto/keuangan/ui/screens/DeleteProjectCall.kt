/*
 * Wraps one project's delete request so it can be run later against a given API, sending only the
 * project's id.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Deleted
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Project

/** Badan panggilan lewat repositori saat menghapus proyek terpilih. */
internal class DeleteProjectCall(private val project: Project) {
    /**
     * The API's envelope is returned as is; unwrapping it is left to the caller.
     */
    suspend operator fun invoke(api: KeuanganApi): Envelope<Deleted> = api.deleteProject(
        project.id,
    )
}
