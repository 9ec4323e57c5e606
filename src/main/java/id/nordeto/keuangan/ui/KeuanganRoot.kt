/*
 * Picks the top-level screen from the session view model's state: a spinner while restoring,
 * sign-in or registration when signed out, and the signed-in shell otherwise. The layout and one
 * message host are provided above all three branches. MessageHost is drawn after them, so messages
 * can appear on any of these screens.
 */
package id.nordeto.keuangan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.ui.components.LocalMessages
import id.nordeto.keuangan.ui.components.MessageHost
import id.nordeto.keuangan.ui.components.MessageHostState
import id.nordeto.keuangan.ui.screens.BrandMark
import id.nordeto.keuangan.ui.screens.LoginScreen
import id.nordeto.keuangan.ui.screens.RegisterScreen
import id.nordeto.keuangan.ui.theme.Kp

/**
 * Akar UI: memulihkan sesi, lalu layar masuk / daftar atau shell yang sudah masuk. Tata letak
 * dan pesan disediakan di sini, jadi layar masuk dan shell memakai yang sama.
 */
@Composable
fun KeuanganRoot(container: AppContainer) {
    // viewModel scopes the SessionViewModel to the current view-model store owner, so it outlives
    // recompositions and configuration changes and session restore is not started again.
    val session: SessionViewModel = viewModel(factory = SessionViewModel.factory(container))
    val state by session.state.collectAsStateWithLifecycle()
    // Plain remember: messages showing when the Activity is recreated are not carried over.
    val messages = remember { MessageHostState() }

    CompositionLocalProvider(
        LocalAppLayout provides rememberAppLayout(),
        LocalMessages provides messages,
    ) {
        Surface(Modifier.fillMaxSize(), color = Kp.colors.canvas, contentColor = Kp.colors.ink) {
            Box(Modifier.fillMaxSize()) {
                // s captures the state once, so it smart-casts to SignedOut or SignedIn inside
                // each branch.
                when (val s = state) {
                    SessionState.Restoring -> Restoring()
                    is SessionState.SignedOut -> {
                        // Lives only while signed out, so a later sign-out starts at sign-in again.
                        var registering by rememberSaveable { mutableStateOf(false) }
                        if (registering) {
                            RegisterScreen(session, container, onBack = { registering = false })
                        } else {
                            // The SignedOut state's message is passed on to the sign-in screen
                            // along with the device name.
                            LoginScreen(session, s.message, container.deviceName, onRegister = { registering = true })
                        }
                    }
                    // Keyed on the user, so another account never sees the previous one's tabs or forms.
                    is SessionState.SignedIn -> key(s.user.id) { SignedInShell(s.user, session, container) }
                }
                // Drawn after the screen in the same Box, so messages render on top of it.
                MessageHost(messages)
            }
        }
    }
}

/** Sesi tersimpan sedang diperiksa ke server. */
@Composable
private fun Restoring() {
    // spacedBy with CenterVertically keeps the mark and the spinner 24 dp apart and centres the
    // pair as one group.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandMark(tile = 48.dp)
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = Kp.colors.accent)
    }
}
