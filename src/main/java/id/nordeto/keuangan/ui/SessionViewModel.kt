/*
 * Keeps the app-wide sign-in state, which starts as Restoring and becomes SignedIn or SignedOut
 * once the saved token has been checked with a me() call. A second coroutine listens to the
 * container's unauthorized events for as long as the view model lives, clears the token and
 * switches to SignedOut with a reason from endMessage. login and register share the busy flag so
 * that a call made while one is running is ignored. login reports failures through error, while
 * register passes them to the caller's callback. logout and refresh do not check busy.
 */
package id.nordeto.keuangan.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.ApiCode
import id.nordeto.keuangan.data.ApiFailure
import id.nordeto.keuangan.data.LoginRequest
import id.nordeto.keuangan.data.RegisterRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shown for every ended session except a suspended tenant.
 */
const val SESSION_ENDED = "Sesi Anda sudah berakhir. Silakan masuk lagi."

/**
 * Session state for the whole app. Restores the token on launch, validates it with the server,
 * and reacts to a 401 anywhere by dropping back to sign-in.
 */
class SessionViewModel(private val container: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow<SessionState>(SessionState.Restoring)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        viewModelScope.launch {
            container.restoreToken()
            // restoreToken finishes before token is read; with no saved token there is nothing to
            // check, so the user is signed out without a message.
            if (container.token == null) {
                _state.value = SessionState.SignedOut()
                return@launch
            }
            container.repository.call { me() }
                .onSuccess { _state.value = SessionState.SignedIn(it.data) }
                .onFailure { err ->
                    if (err is ApiFailure && err.status == 401) {
                        // Only a 401 explains why the session ended; other failures, such as
                        // network errors, sign out silently.
                        _state.value = SessionState.SignedOut(endMessage(err.code, err.message))
                    } else {
                        _state.value = SessionState.SignedOut()
                    }
                }
        }
        // Global handler: a 401 anywhere signs the user out.
        viewModelScope.launch {
            // body may be null, in which case the code is null and endMessage falls back to
            // SESSION_ENDED.
            container.unauthorized.collect { body ->
                container.clearToken()
                _state.value = SessionState.SignedOut(endMessage(body?.code, body?.message))
            }
        }
    }

    /**
     * Example: TENANT_SUSPENDED with a blank or null server message gives the fixed suspension
     * text, while any other code, including null, gives SESSION_ENDED.
     */
    private fun endMessage(code: String?, message: String?): String = when (code) {
        ApiCode.TENANT_SUSPENDED ->
            message?.takeIf { it.isNotBlank() }
                ?: "Akun keluarga Anda sedang ditangguhkan. Hubungi layanan pelanggan."
        else -> SESSION_ENDED
    }

    fun login(username: String, password: String, deviceName: String) {
        // Drops repeated taps while a request is running.
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            val result = container.repository.call {
                // Only the username is trimmed; the password is sent exactly as typed.
                login(LoginRequest(username.trim(), password, deviceName))
            }
            result.onSuccess { login ->
                container.saveToken(login.data.token)
                _state.value = SessionState.SignedIn(login.data.user)
            }.onFailure { _error.value = it.message }
            // Reset after either outcome so the form can be submitted again.
            _busy.value = false
        }
    }

    /** Registers and signs in on success; failures are reported through [onFailure]. */
    fun register(request: RegisterRequest, onFailure: (Throwable) -> Unit) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            container.repository.call { register(request) }.onSuccess { login ->
                container.saveToken(login.data.token)
                _state.value = SessionState.SignedIn(login.data.user)
            }.onFailure { onFailure(it) }
            _busy.value = false
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Best effort: the local session is cleared even if the server call fails.
            container.repository.call { logout() }
            // The result of the server call is not inspected, so the token is always cleared
            // afterwards.
            container.clearToken()
            container.push.signedOut()
            _state.value = SessionState.SignedOut()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Failures are ignored and the current state is kept.
            container.repository.call { me() }.onSuccess {
                _state.value = SessionState.SignedIn(it.data)
            }
        }
    }

    fun dismissError() { _error.value = null }

    companion object {
        /**
         * Lets ViewModelProvider build the view model with the shared container.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { SessionViewModel(container) }
        }
    }
}
