/*
 * Finishes one project through the API, reading the target account id and date text from Compose
 * state only when invoked, so the latest input is sent.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.data.KeuanganApi
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.ProjectFinishPayload
import id.nordeto.keuangan.ui.components.IdempotencyKey

internal class ProjectFinishSubmit(
    private val project: Project,
    private val key: IdempotencyKey,
    private val toAccountIdState: MutableState<Int?>,
    private val dateTextState: MutableState<String>,
) : suspend (KeuanganApi) -> Project {

    /**
     * A null account id is passed through unchanged, and only the response's data is returned.
     */
    override suspend fun invoke(api: KeuanganApi): Project {
        return api.finishProject(
            id = project.id,
            body = ProjectFinishPayload(
                toAccountId = toAccountIdState.value,
                date = dateTextState.value,
            ),
            key = key.value,
        ).data
    }
}
