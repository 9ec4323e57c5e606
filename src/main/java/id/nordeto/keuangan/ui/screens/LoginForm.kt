/*
 * Renders the sign-in form, a server notice banner and a bottom-sheet password reset flow.
 * LoginForm emits its children straight into the caller's column, reads busy and error flows from
 * SessionViewModel, and sends username, password and device name through session.login. A notice
 * passed in from outside becomes either a quiet InfoPlate or a ServerNotice banner. A saveable
 * flag composes ForgotPasswordSheet, which keeps its own state and moves through ResetStage from
 * USERNAME to CODE to DONE. That order is enforced: a reset can only be confirmed after a code
 * request has succeeded.
 */
package id.nordeto.keuangan.ui.screens

import android.annotation.SuppressLint
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import id.nordeto.keuangan.BuildConfig
import id.nordeto.keuangan.KeuanganApp
import id.nordeto.keuangan.data.PasswordResetConfirm
import id.nordeto.keuangan.data.PasswordResetRequest
import id.nordeto.keuangan.ui.SESSION_ENDED
import id.nordeto.keuangan.ui.SessionViewModel
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.KpTextButton
import id.nordeto.keuangan.ui.components.PasswordInput
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.components.mainActionHeight
import id.nordeto.keuangan.ui.theme.Kp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Brand lockup used on the login shell: white mark on dark, green mark on light. */
@SuppressLint("DiscouragedApi")
@Composable
private fun LoginBrand(modifier: Modifier = Modifier) {
    // The context supplies both the resources and the package name used for the name-based
    // drawable lookup below.
    val context = LocalContext.current
    // Switching Kp.isDark changes this name, and because it is a remember key, the change also
    // forces a fresh lookup.
    val resourceName = if (Kp.isDark) "text_logo_white" else "text_logo_green"
    val imageResId =
        androidx.compose.runtime.remember(resourceName, context.packageName) {
            context.resources.getIdentifier(resourceName, "drawable", context.packageName)
        }
    // getIdentifier returns 0 when no drawable has that name, so the brand draws nothing instead
    // of handing 0 to painterResource.
    if (imageResId == 0) return
    // ContentScale.Fit keeps the lockup's aspect ratio while heightIn caps its height at 120dp.
    Image(
        painter = painterResource(id = imageResId),
        contentDescription = "Keuangan Pintar",
        contentScale = ContentScale.Fit,
        modifier = modifier.heightIn(max = 120.dp),
    )
}

private val screenLandingMinKpHeight = 560.dp

private val loginHeaderHeight = 82.dp

/** Spacing steps used on the login screens. */
private val loginGrid2 = 2.dp
private val loginGrid4 = 4.dp
private val loginGrid8 = 8.dp
private val loginGrid12 = 12.dp
private val loginGrid16 = 16.dp
private val loginGrid24 = 24.dp

/**
 * The corner shape for the ServerNotice surface, used both for its fill and its border.
 */
private val loginNoticeShape = RoundedCornerShape(8.dp)

/**
 * Being a ColumnScope extension, this adds its widgets directly to the caller's Column rather than
 * wrapping them in a layout of its own.
 */
@Composable
internal fun ColumnScope.LoginForm(
    session: SessionViewModel,
    notice: String?,
    deviceName: String,
    onRegister: () -> Unit,
) {
    // busy disables every action below and turns on the spinner; apiError replaces the notice and
    // shows under the password field.
    val busy by session.busy.collectAsStateWithLifecycle()
    val apiError by session.error.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed fields and the sheet flag across configuration changes.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var showForgot by rememberSaveable { mutableStateOf(false) }

    // Shared by the keyboard Done action and the main button, so both paths send the same three
    // values.
    val submit = { session.login(username, password, deviceName) }
    // What the main button needs; the Done key asks the same.
    val canSubmit = !busy && username.isNotBlank() && password.isNotEmpty()
    val focus = LocalFocusManager.current

    Text(
        text = "Masuk",
        style = MaterialTheme.typography.headlineLarge,
        color = Kp.colors.ink,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = "Pakai username dan kata sandi akun keluarga Anda.",
        style = MaterialTheme.typography.bodyMedium,
        color = Kp.colors.muted,
    )
    Spacer(Modifier.height(loginGrid16))

    // The notice only shows while no login error is present, so a failed attempt swaps the banner
    // for the error under the password field.
    if (notice != null && apiError == null) {
        // This is an exact text comparison; any other notice text, whatever it says, is shown
        // under the suspension title.
        if (notice == SESSION_ENDED) {
            // Just a session-expiry notice; keep it a quiet informational note, not the
            // suspension banner.
            InfoPlate(notice)
        } else {
            ServerNotice(title = "Akun keluarga sedang ditangguhkan", message = notice)
        }
        Spacer(Modifier.height(loginGrid16))
    }

    // Each edit clears the session error first, so stale error text vanishes as soon as the user
    // types. The value is trimmed on every keystroke, so spaces can never enter the username.
    TextInput(
        label = "Username",
        value = username,
        onChange = { session.dismissError(); username = it.trim() },
        placeholder = "mis. ratna.sari",
        maxLength = 50,
        keyboardType = KeyboardType.Ascii,
        imeAction = ImeAction.Next,
        keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
    )
    Spacer(Modifier.height(loginGrid16))
    // The error from the last login attempt is shown on this field, and input is capped at 72
    // characters.
    PasswordInput(
        label = "Kata sandi",
        value = password,
        onChange = { session.dismissError(); password = it },
        error = apiError,
        maxLength = 72,
        imeAction = ImeAction.Done,
        keyboardActions = KeyboardActions(onDone = { if (canSubmit) submit() }),
    )
    // Opening the reset sheet is blocked while a login is in flight.
    KpTextButton(
        onClick = { showForgot = true },
        modifier = Modifier.padding(top = loginGrid8),
        enabled = !busy,
        contentPadding = PaddingValues(0.dp),
    ) { Text("Lupa kata sandi?") }
    Spacer(Modifier.height(loginGrid8))

    // The button needs a non-blank username and a non-empty password. A password of only spaces
    // still enables it, because the password is checked with isNotEmpty, not isNotBlank.
    KpButton(
        onClick = submit,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = mainActionHeight),
        enabled = canSubmit,
    ) {
        // While busy, a 16dp spinner sits before the label inside the same button, keeping the
        // button's size stable.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = Kp.colors.onAccent,
            )
            Spacer(Modifier.width(loginGrid8))
        }
        Text("Masuk")
    }

    Spacer(Modifier.height(loginGrid24))
    // The two dividers have equal weight, so they split the width left over by the caption and
    // centre it between them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(loginGrid12),
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = Kp.colors.line,
        )
        Text(
            text = "Keluarga belum terdaftar?",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = Kp.colors.line,
        )
    }
    Spacer(Modifier.height(loginGrid16))
    // Registration navigation is disabled while busy, so the screen cannot be left in the middle
    // of a login request.
    KpOutlinedButton(
        onClick = onRegister,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) {
        Text("Daftar sebagai keluarga baru")
    }

    Spacer(Modifier.height(loginGrid24))
    // The version text comes from BuildConfig.VERSION_NAME and is centred across the full width.
    Text(
        text = "Versi ${BuildConfig.VERSION_NAME}",
        style = MaterialTheme.typography.bodySmall,
        color = Kp.colors.muted,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )

    // The sheet exists only while the flag is set. Dismissing it removes it from composition,
    // which drops its saveable state, so reopening starts again at USERNAME with empty fields.
    if (showForgot) {
        ForgotPasswordSheet(onDismiss = { showForgot = false })
    }
}

/**
 * The tone and icon depend on whether the title contains the suspension word. The only caller in
 * this file passes a title that does, so from LoginForm it always draws in warn colours with the
 * warning icon.
 */
@Composable
private fun ServerNotice(title: String, message: String) {
    val suspended = title.contains("ditangguhkan")
    val tone = if (suspended) Kp.colors.warn else Kp.colors.accent
    // The tone is applied at 10% alpha for the fill and 30% for the border, giving a tinted card
    // outlined in the same hue.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = loginNoticeShape,
        color = tone.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.30f)),
    ) {
        Row(
            modifier = Modifier.padding(loginGrid16),
            horizontalArrangement = Arrangement.spacedBy(loginGrid12),
        ) {
            // contentDescription is null because the title text carries the meaning; the 2dp top
            // padding nudges the icon down next to the title line.
            Icon(
                imageVector = if (suspended) {
 Icons.Outlined.Warning
                } else {
 Icons.Outlined.Info
                },
                contentDescription = null,
                modifier = Modifier.size(20.dp).padding(top = loginGrid2),
                tint = tone,
            )
            Column(verticalArrangement = Arrangement.spacedBy(loginGrid4)) {
                Text(
                    title,
                    style = MaterialTheme.typography.labelLarge,
                    color = Kp.colors.ink,
                )
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = Kp.colors.muted,
                )
            }
        }
    }
}

/**
 * Password reset sheet: requests a code for a username, then confirms that code together with a
 * new password.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ForgotPasswordSheet(onDismiss: () -> Unit) {
    // Every field but busy is saveable, so a rotation keeps the current step, the entered values
    // and the last message; a request in flight ends with the old screen, so busy starts false.
    var username by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var stage by rememberSaveable { mutableStateOf(ResetStage.USERNAME) }
    var maskedPhone by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds whole minutes derived from the server's seconds, not the raw seconds value.
    var expiresIn by rememberSaveable { mutableStateOf(0) }
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // What the request and confirm buttons need; their Done keys ask the same.
    val canRequest = !busy && username.isNotBlank()
    val canConfirm = !busy && code.length == 6 && password.length >= 8
    // Requests launch in the sheet's own scope, so they are cancelled if the sheet leaves
    // composition, for example when it is dismissed mid-request.
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open fully, so the inputs are not hidden behind a
    // half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val focus = LocalFocusManager.current
    val container = (LocalContext.current.applicationContext as KeuanganApp).container

    // Sets busy and clears earlier text, then sends the passwordReset call through the app's
    // repository. On success it stores the masked phone, expiry and message
    // and moves to CODE; on failure it shows the exception message. The resend button reuses this
    // function.
    fun requestCodeTo() {
        scope.launch {
            busy = true; error = null; message = null
            container.repository.call { passwordReset(PasswordResetRequest(username.trim())).data }
                .onSuccess { res ->
                    maskedPhone = res.maskedPhone
                    // Integer division truncates the expiry: 300 seconds gives 5, 90 gives 1, and
                    // 59 gives 0.
                    expiresIn = res.expiresInSeconds / 60
                    message = res.message
                    stage = ResetStage.CODE
                }
                .onFailure { error = it.message }
            // Reached after either the success or the failure branch, so the buttons re-enable
            // once the result is shown.
            busy = false
        }
    }

    // Follows the same busy and clear pattern as requestCodeTo. It sends the trimmed username and
    // code but the password exactly as typed, and moves to DONE on success.
    fun confirm() {
        scope.launch {
            busy = true; error = null; message = null
            container.repository.call {
                passwordResetConfirm(PasswordResetConfirm(
                    username.trim(),
                    code.trim(),
                    password,
                )).data
            }
                .onSuccess {
                    message = it.message
                    stage = ResetStage.DONE
                }
                .onFailure { error = it.message }
            busy = false
        }
    }

    // A swipe down or a tap outside calls the same onDismiss as the Batal and Selesai buttons.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = loginGrid24)
                .padding(bottom = loginGrid24),
            verticalArrangement = Arrangement.spacedBy(loginGrid16),
        ) {
            Text("Reset kata sandi", style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
            when (stage) {
                ResetStage.USERNAME -> {
                    Text(
                        "Kami kirim kode 6 digit ke nomor WhatsApp yang terdaftar untuk keluarga ini.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Kp.colors.muted,
                    )
                    // The username is trimmed per keystroke, and the Done key only starts a
                    // request for a username when one is not already running.
                    TextInput(
                        label = "Username",
                        value = username,
                        onChange = { username = it.trim() },
                        placeholder = "mis. ratna.sari",
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Done,
                        keyboardActions = KeyboardActions(onDone = { if (canRequest) requestCodeTo() }),
                    )
                    error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.bad) }
                    // Requesting a code needs a non-blank username and no request already in
                    // flight.
                    KpButton(
                        onClick = ::requestCodeTo,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canRequest,
                    ) {
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = Kp.colors.onAccent,
                            )
                            Spacer(Modifier.width(loginGrid8))
                        }
                        Text("Kirim kode")
                    }
                }
                ResetStage.CODE -> {
                    // maskedPhone and expiresIn were filled by the successful request that
                    // switched the sheet to this stage.
                    Text(
                        "Kode dikirim ke $maskedPhone. Berlaku sekitar $expiresIn menit.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Kp.colors.muted,
                    )
                    TextInput(
                        label = "Kode 6 digit",
                        value = code,
                        onChange = { code = it.filter(Char::isDigit).take(6) },
                        trailing = null,
                        placeholder = null,
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Next,
                        keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) }),
                    )
                    PasswordInput(
                        label = "Kata sandi baru",
                        value = password,
                        onChange = { password = it },
                        error = null,
                        imeAction = ImeAction.Done,
                        keyboardActions = KeyboardActions(onDone = { if (canConfirm) confirm() }),
                    )
                    // In this stage, message shows the text returned by the code request, and
                    // error shows a failed confirm or resend.
                    message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted) }
                    error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.bad) }
                    // Clears the old code and error, then repeats the request for the same
                    // username. On success the stage stays CODE while the masked phone, expiry and
                    // message are refreshed.
                    KpTextButton(
                        onClick = { code = ""; error = null; requestCodeTo() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("Kirim ulang kode") }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(loginGrid12)) {
                        KpOutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f),
                            enabled = !busy,
                        ) { Text("Batal") }
                        // Confirming needs exactly six digits and a password of at least eight
                        // characters; a seven-character password keeps the button disabled.
                        KpButton(
                            onClick = ::confirm,
                            modifier = Modifier.weight(1f),
                            enabled = canConfirm,
                        ) { Text("Setel ulang") }
                    }
                }
                ResetStage.DONE -> {
                    // Falls back to a fixed success sentence when the confirm response carried no
                    // message.
                    Text(message ?: "Kata sandi berhasil diatur ulang.", style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink)
                    KpButton(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Selesai") }
                }
            }
        }
    }
}

/**
 * Declared in the order the sheet moves through; as an enum it can be stored by rememberSaveable.
 */
private enum class ResetStage { USERNAME, CODE, DONE }
