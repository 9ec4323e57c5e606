/*
 * Deletes a project through the repository, then either closes the view and reports completion, or
 * shows an error message.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.ui.ScreenContext

/** Hapus proyek terpilih dan laporkan hasilnya. */
internal class DeleteProjectTask(
    private val ctx: ScreenContext,
    private val project: Project,
    private val onClose: (() -> Unit)?,
) {
    suspend fun run() {
        // The lambda's receiver is passed as the API, so `this` must be a KeuanganApi.
        val result = ctx.container.repository.call { DeleteProjectCall(project).invoke(this) }
        // When onClose is null, success still reports the done message.
        result.onSuccess {
            // Segera tutup hanya saat sudah terhapus.
            onClose?.invoke()
            ctx.done("${project.name} dihapus.")
        }
        result.onFailure {
            // If the error has no message, a fallback naming the project is shown.
            ctx.notify(it.message ?: "${project.name} belum terhapus. Coba lagi.")
        }
    }
}
