/*
 * Login-screen helpers: three event handlers that write caller-owned text-field state and call
 * into SessionViewModel, plus a warning banner composable. Each edit updates its MutableState and
 * clears any shown session error. The click handler then reads both holders and passes them with
 * the device name to login.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.SessionViewModel
import id.nordeto.keuangan.ui.theme.Kp
import java.util.Locale

// Submits the credentials only when a username and a password have been entered.
private fun onLoginClick(
    session: SessionViewModel,
    deviceName: String,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    // The username must hold a non-space character, but any non-empty password passes, so a
    // password of three spaces is still submitted.
    if (username.value.isNotBlank() && password.value.isNotEmpty()) {
        session.login(username.value, password.value, deviceName)
    }
}

// Usernames are kept trimmed and lower-case while typing.
private fun onUsernameChange(
    session: SessionViewModel,
    username: MutableState<String>,
    value: String,
) {
    // Locale.ROOT keeps the lowering independent of the device language, so " Admin " always
    // becomes "admin". Because trimming runs on every keystroke, a typed space at either end is
    // dropped at once.
    username.value = value.trim().lowercase(Locale.ROOT)
    // Any edit clears the previous error, so a stale message does not remain beside changed input.
    session.dismissError()
}

private fun onPasswordChange(
    session: SessionViewModel,
    password: MutableState<String>,
    value: String,
) {
    // The password is kept exactly as typed, with spaces counted as characters.
    password.value = value
    session.dismissError()
}

@Composable
private fun ServerNotice(title: String, text: String) {
    // The same shape is used for clip and border, so the outline follows the clipped corners.
    val shape = MaterialTheme.shapes.small
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Kp.colors.warnSoft)
            .border(1.5.dp, Kp.colors.accent, shape)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = Icons.Outlined.WarningAmber,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Kp.colors.warn,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                color = Kp.colors.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = text,
                color = Kp.colors.ink,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
