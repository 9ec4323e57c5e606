/*
 * Renders a two-step family registration form, with a tablet layout (brand panel beside a centred
 * card) and a phone layout (top bar, scrolling fields, fixed footer button). RegisterScreen holds
 * the saveable form state, the per-field error holder and the session's busy flag, and passes them
 * to RegisterFields. RegisterFields shows the step 1 or step 2 inputs according to state.step, and
 * every edit calls errors.touch with that field's key. The back arrow, the system back gesture and
 * the main button all go through two shared lambdas: back either steps from 2 to 1 or leaves, and
 * submit hands off to state.next. The form state survives recreation through a list saver that
 * leaves out both password fields.
 */
package id.nordeto.keuangan.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.SessionViewModel
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpTextButton
import id.nordeto.keuangan.ui.components.KpTopBar
import id.nordeto.keuangan.ui.components.mainActionHeight
import id.nordeto.keuangan.ui.components.PasswordInput
import id.nordeto.keuangan.ui.components.StepHeader
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.forms.FieldErrors
import id.nordeto.keuangan.ui.forms.rememberFieldErrors
import id.nordeto.keuangan.ui.openLink
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.webUrl

/** Field-field milik langkah 1. */
internal val LANGKAH_1 = setOf("organization", "name", "phone")

/**
 * Pendaftaran keluarga baru dalam dua langkah: identitas keluarga, lalu akun untuk masuk.
 * Di tablet formulir tampil dalam kartu di samping panel merek; di ponsel dengan bilah atas
 * dan tombol aksi di footer.
 */
@Composable
fun RegisterScreen(
    session: SessionViewModel,
    container: AppContainer,
    onBack: () -> Unit,
) {
    // The state is restored through RegisterSaver, so the step and the non-password fields survive
    // recreation, but the two password fields do not.
    val state = rememberRegisterState()
    // These keys must match the strings passed to touch and of in RegisterFields. The confirmation
    // field uses "password_confirmation" and the checkbox uses "agree".
    val errors = rememberFieldErrors(
        "organization", "name", "phone", "email", "username",
        "password", "password_confirmation", "agree",
    )
    // While busy is true, the back actions, the buttons and the terms checkbox are disabled. The
    // text inputs receive no busy flag.
    val busy by session.busy.collectAsStateWithLifecycle()

    // Kembali: di langkah 2 mundur ke langkah 1, di langkah 1 keluar dari pendaftaran.
    // Diabaikan selama sibuk.
    val back: () -> Unit = remember(state, busy, onBack) {
        {
            // The lambda reads state.step when it runs, not when it is built. It is rebuilt
            // whenever busy changes, so it never acts on a stale busy value.
            when {
                // For example, at step 2 and not busy, a press only moves to step 1. The screen
                // stays open with the step 1 values kept.
                state.step == 2 && !busy -> state.step = 1
                // When busy, neither branch matches, so the press is consumed and nothing happens.
                !busy -> onBack()
            }
        }
    }
    // The handler is always enabled, so system back never falls through to the previous screen. It
    // is routed through back, even while busy.
    BackHandler(onBack = back)

    // catalog can be null, and the fallbacks below cover that case: 30 days and no plan name.
    val catalog = rememberLoader { container.repository.call { plans().data } }.value
    // The label of the first plan whose code equals trialPlan. The result is null when plans is
    // null, when no plan matches, or when the label itself is null.
    val trialPlanName = catalog?.let { cat -> cat.plans?.firstOrNull { it.code == cat.trialPlan }?.label }
    // 30 is used when there is no catalog yet or when its trialDays is null.
    val trialDays = catalog?.trialDays ?: 30

    // Remembered on all four inputs, so the button gets a stable lambda. It gives state.next the
    // error holder, the session and the container.
    val submit = remember(state, errors, session, container) {
        { state.next(errors, session, container) }
    }

    // For example, 14 days and plan "Keluarga" give "Gratis 14 hari di paket Keluarga. Tanpa kartu
    // atau pembayaran." Without a plan name, the middle part is dropped.
    val promo = "Gratis $trialDays hari" +
        (trialPlanName?.let { " di paket $it" } ?: "") + ". Tanpa kartu atau pembayaran."
    // The same label is used in both layouts, through SubmitButton.
    val label = if (state.step == 1) "Lanjut" else "Daftar dan mulai mencatat"

    // The tablet branch ends with a return, so the phone layout below is never composed with it.
    if (LocalAppLayout.current.isTablet) {
        // Tablet: panel merek di kiri, formulir dalam kartu di kanan.
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // The row's width is split 45/55 between the brand panel and the form column.
            BrandPanel(Modifier.weight(0.45f).fillMaxHeight())
            // Only the form column takes system bar and IME padding. It scrolls vertically, so the
            // card stays reachable when the keyboard shortens it.
            Box(
                modifier = Modifier
                    .weight(0.55f)
                    .fillMaxHeight()
                    .systemBarsPadding()
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.Center,
            ) {
                // The card is inset by 32dp and capped at 480dp wide. On narrower space it fills
                // the width.
                Surface(
                    modifier = Modifier.padding(32.dp).widthIn(max = 480.dp).fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = Kp.colors.surface,
                    shadowElevation = 1.dp,
                ) {
                    Column(
                        Modifier.padding(32.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // This arrow uses back, so at step 2 it only returns to step 1.
                            IconButton(onClick = back, enabled = !busy) {
                                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Kembali")
                            }
                            Text(
                                text = "Daftarkan keluarga",
                                style = MaterialTheme.typography.headlineSmall,
                                color = Kp.colors.ink,
                            )
                        }
                        // On tablet there is no separate footer, so the submit button scrolls
                        // inside the card together with the fields.
                        RegisterFields(state, errors, promo = promo, busy = busy)
                        SubmitButton(label, busy, submit)
                        // Unlike the arrow, this calls onBack directly, so it leaves registration
                        // from either step. It is shown on both steps.
                        KpTextButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("Kembali") }
                    }
                }
            }
        }
        // Stops here so the phone layout below is not drawn as well.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Kp.colors.canvas),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The trailing actions slot is left empty.
        KpTopBar(
            title = "Daftarkan keluarga",
            navigationIcon = {
                IconButton(onClick = back, enabled = !busy) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Kembali")
                }
            },
        ) { }
        // weight(1f) gives this column the remaining height, so the footer stays pinned at the
        // bottom. The padding comes after verticalScroll, so it scrolls along with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            RegisterFields(state, errors, promo = promo, busy = busy)
            // On phone, the leave button appears only at step 1. At step 2 the only way out is the
            // step-aware back.
            if (state.step == 1) {
                // Keluar dari pendaftaran hanya ditawarkan di langkah 1.
                KpTextButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
                    Text("Kembali")
                }
            }
        }
        // Aksi utama di footer yang tetap; isi di atasnya bergulir.
        Surface(color = Kp.colors.surface) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                HorizontalDivider(color = Kp.colors.line)
                // The bottom inset is the union of the navigation bar and the keyboard. The button
                // therefore sits above the keyboard when it is open, and above the navigation bar
                // otherwise.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(
                            WindowInsets.navigationBars.union(WindowInsets.ime)
                                .only(WindowInsetsSides.Bottom),
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) { SubmitButton(label, busy, submit) }
            }
        }
    }
}

/** Field untuk langkah yang sedang aktif, beserta kesalahan umum formulir. */
@Composable
private fun ColumnScope.RegisterFields(state: RegisterState, errors: FieldErrors, promo: String, busy: Boolean) {
    val focus = LocalFocusManager.current
    // Shared by every input except the last of each step. Those last inputs use ImeAction.Done and
    // pass no keyboardActions.
    val next = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Down) })

    if (state.step == 1) {
        StepHeader("Keluarga & Anda", 1, 2)
        InfoPlate(promo, icon = Icons.Outlined.WorkspacePremium)
        // The helper text states a 3-letter minimum, but here only the 80-character maximum is
        // passed to the input.
        TextInput(
            label = "Nama keluarga",
            value = state.organization,
            onChange = { state.organization = it; errors.touch("organization") },
            placeholder = "mis. Keluarga Pratama",
            error = errors.of("organization"),
            maxLength = 80,
            imeAction = ImeAction.Next,
            keyboardActions = next,
            capitalization = KeyboardCapitalization.Words,
            helper = "Paling sedikit 3 huruf. Bisa diubah nanti.",
        )
        TextInput(
            label = "Nama Anda",
            value = state.name,
            onChange = { state.name = it; errors.touch("name") },
            error = errors.of("name"),
            maxLength = 80,
            imeAction = ImeAction.Next,
            keyboardActions = next,
            capitalization = KeyboardCapitalization.Words,
            helper = "Anda menjadi Kepala keluarga, pengelola akun keluarga ini.",
        )
        // This is the last input of step 1, so the keyboard shows Done and does not move focus.
        TextInput(
            label = "Nomor WhatsApp",
            value = state.phone,
            onChange = { state.phone = it; errors.touch("phone") },
            placeholder = "mis. 0812 3456 7890",
            error = errors.of("phone"),
            optional = true,
            maxLength = 20,
            keyboardType = KeyboardType.Phone,
            imeAction = ImeAction.Done,
        )
        Text(
            text = "Mulai dari nol: kategori dibuat sambil mencatat, seperlunya.",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
    } else {
        StepHeader("Akun untuk masuk", 2, 2)
        // The trim runs on each keystroke, so spaces at either end are dropped as they are typed.
        // Inner spaces stay.
        TextInput(
            label = "Email",
            value = state.email,
            // Spasi di kedua ujung dibuang.
            onChange = { state.email = it.trim(); errors.touch("email") },
            placeholder = "mis. ratna@gmail.com",
            error = errors.of("email"),
            maxLength = 255,
            keyboardType = KeyboardType.Email,
            helper = "Untuk atur ulang kata sandi dan kabar langganan.",
            imeAction = ImeAction.Next,
            keyboardActions = next,
        )
        // For example, typing "  Ratna.P " stores "ratna.p". The other characters listed in the
        // helper text are not filtered here.
        TextInput(
            label = "Username",
            value = state.username,
            onChange = { state.username = it.trim().lowercase(); errors.touch("username") },
            error = errors.of("username"),
            maxLength = 50,
            keyboardType = KeyboardType.Ascii,
            helper = "Huruf kecil, angka, titik, garis bawah, atau tanda hubung.",
            imeAction = ImeAction.Next,
            keyboardActions = next,
        )
        // Both password fields are capped at 72 characters. The 10-character minimum in the helper
        // text is not checked here.
        PasswordInput(
            label = "Kata sandi",
            value = state.password,
            onChange = { state.password = it; errors.touch("password") },
            error = errors.of("password"),
            helper = "Paling sedikit 10 karakter, berisi huruf dan angka.",
            maxLength = 72,
            imeAction = ImeAction.Next,
            keyboardActions = next,
        )
        PasswordInput(
            label = "Ulangi kata sandi",
            value = state.confirmation,
            onChange = { state.confirmation = it; errors.touch("password_confirmation") },
            error = errors.of("password_confirmation"),
            maxLength = 72,
            imeAction = ImeAction.Done,
        )
        // Terms has no error parameter, so the error for "agree" is shown just below it.
        Terms(
            checked = state.agree,
            enabled = !busy,
            onChange = { state.agree = it; errors.touch("agree") },
        )
        errors.of("agree")?.let { FormErrorText(it) }
    }

    // The general error is shown under the fields of either step.
    errors.general?.let { FormErrorText(it) }
}

/** Persetujuan syarat dan privasi: satu kalimat dengan dua tautan. */
@Composable
private fun Terms(checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The context is captured here so the link listeners can pass it to openLink.
    val context = LocalContext.current
    val accent = Kp.colors.accent
    val text = buildAnnotatedString {
        append("Saya menyetujui ")
        // A Clickable annotation is used instead of a URL annotation, so opening goes through
        // openLink with webUrl("syarat").
        withLink(
            LinkAnnotation.Clickable(
                tag = "syarat",
                styles = TextLinkStyles(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)),
                linkInteractionListener = { openLink(context, webUrl("syarat")) },
            ),
        ) { append("Syarat layanan") }
        append(" dan ")
        // Same pattern as the first link, for the "privasi" page.
        withLink(
            LinkAnnotation.Clickable(
                tag = "privasi",
                styles = TextLinkStyles(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)),
                linkInteractionListener = { openLink(context, webUrl("privasi")) },
            ),
        ) { append("Kebijakan privasi") }
        append(".")
    }
    // The whole row is the toggle target, with the Checkbox role and at least 44dp of height. It
    // is disabled together with the checkbox while busy.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // onCheckedChange is null, so the checkbox takes no clicks of its own. The row's
        // toggleable handles them, and a tap toggles only once.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.padding(12.dp),
            enabled = enabled,
            colors = CheckboxDefaults.colors(
                checkedColor = Kp.colors.ink,
                uncheckedColor = Kp.colors.lineStrong,
                checkmarkColor = Kp.colors.canvas,
            ),
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = Kp.colors.ink,
        )
    }
}

/**
 * The button is disabled while busy. It then shows a 16dp spinner and an 8dp gap before the label.
 */
@Composable
private fun SubmitButton(label: String, busy: Boolean, onClick: () -> Unit) {
    KpButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = mainActionHeight),
        enabled = !busy,
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Kp.colors.onAccent,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(label)
    }
}

// Kata sandi dan konfirmasinya tidak ikut disimpan.
private val RegisterSaver = listSaver<RegisterState, Any>(
    save = { listOf(it.step, it.organization, it.name, it.phone, it.email, it.username, it.agree) },
    restore = {
        RegisterState().apply {
            // Each index must match the position in the save list: step 0, organization 1, name 2,
            // phone 3, email 4, username 5, agree 6. Adding a field means updating both lists in
            // the same order.
            step = it[0] as Int
            organization = it[1] as String
            name = it[2] as String
            phone = it[3] as String
            email = it[4] as String
            username = it[5] as String
            agree = it[6] as Boolean
        }
    },
)

/**
 * RegisterState() is used only on first composition. After recreation, the state comes from
 * RegisterSaver.
 */
@Composable
private fun rememberRegisterState(): RegisterState =
    rememberSaveable(saver = RegisterSaver) { RegisterState() }
