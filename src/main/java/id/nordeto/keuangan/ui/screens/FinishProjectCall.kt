package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.ProjectFinishPayload
import java.util.UUID

/** Badan panggilan API saat menyelesaikan proyek. */
internal class FinishProjectCall(private val project: Project) {
    /** Setiap panggilan memakai kunci acak baru. */
    suspend operator fun invoke(api: KeuanganApi) = api.finishProject(
        project.id,
        ProjectFinishPayload(),
        UUID.randomUUID().toString(),
    )
}
