/*
 * Bundles the reset-password state into a no-argument callable, so an instance can be passed
 * wherever an onClick lambda is expected; each call forwards every captured value unchanged to
 * submitResetPassword.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.MutableState
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.ManagedUser
import kotlinx.coroutines.CoroutineScope

internal class ResetPasswordSubmitAction(
    private val errors: FieldErrors,
    private val scope: CoroutineScope,
    private val password: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val container: AppContainer,
    private val user: ManagedUser,
    private val saved: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = submitResetPassword(errors, scope, password, busy, container, user, saved)
}
