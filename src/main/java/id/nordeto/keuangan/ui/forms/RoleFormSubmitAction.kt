/*
 * Bundles all role form state and callbacks into a no-argument callable; invoking it passes every
 * captured value, in declaration order, to submitRoleForm.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.RoleDetail
import kotlinx.coroutines.CoroutineScope

/**
 * The nullable role, readOnly and both callbacks are not inspected here; all branching on them
 * happens in submitRoleForm.
 */
internal class RoleFormSubmitAction(
    private val readOnly: Boolean,
    private val onDismiss: () -> Unit,
    private val errors: FieldErrors,
    private val scope: CoroutineScope,
    private val displayName: MutableState<String>,
    private val description: MutableState<String>,
    private val granted: MutableState<List<String>>,
    private val busy: MutableState<Boolean>,
    private val container: AppContainer,
    private val role: RoleDetail?,
    private val onDone: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = submitRoleForm(
        readOnly,
        onDismiss,
        errors,
        scope,
        displayName,
        description,
        granted,
        busy,
        container,
        role,
        onDone,
    )
}
