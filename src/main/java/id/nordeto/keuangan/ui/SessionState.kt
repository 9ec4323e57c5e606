package id.nordeto.keuangan.ui

import id.nordeto.keuangan.data.CurrentUser

/** Session lifecycle states. */
sealed interface SessionState {
    /** A saved session is still being restored. */
    data object Restoring : SessionState

    /** Signed in as [user]. */
    data class SignedIn(val user: CurrentUser) : SessionState

    /** No session; [message] optionally explains why. */
    data class SignedOut(val message: String? = null) : SessionState
}
