/*
 * Form inputs built on one shared field component: money, free text, password, date, time, a
 * dropdown, plus a segmented choice drawn directly from a Row. Every input is controlled, so the
 * caller passes the current value in and gets edits back through a callback. The only local state
 * is whether a dialog, a menu or the password text is showing. Shared colours come from
 * kpFieldColors, and label decoration comes from fieldLabel. The date field and its picker
 * exchange dates as UTC-midnight epoch milliseconds through the two conversion extensions. Two
 * small helpers give a remembered idempotency key and read per-field server errors from an
 * ApiFailure.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.ApiFailure
import id.nordeto.keuangan.ui.rupiahBesaran
import id.nordeto.keuangan.ui.tanggalPanjang
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

/** Warna input ikut token; border fokus pakai accent (bukan M3 primary). */
@Composable
fun kpFieldColors(): TextFieldColors {
    // Only the slots listed here are overridden, and every other colour keeps the
    // OutlinedTextFieldDefaults value. The error container stays on the surface colour, so an
    // invalid field keeps its normal fill and only its border and cursor change. A disabled field
    // switches to the sunken fill.
    return OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Kp.colors.accent,
        unfocusedBorderColor = Kp.colors.lineStrong,
        disabledBorderColor = Kp.colors.line,
        errorBorderColor = Kp.colors.bad,
        focusedContainerColor = Kp.colors.surface,
        unfocusedContainerColor = Kp.colors.surface,
        disabledContainerColor = Kp.colors.sunken,
        errorContainerColor = Kp.colors.surface,
        cursorColor = Kp.colors.accent,
        errorCursorColor = Kp.colors.bad,
        focusedPlaceholderColor = Kp.colors.muted,
        unfocusedPlaceholderColor = Kp.colors.muted,
        focusedPrefixColor = Kp.colors.muted,
        unfocusedPrefixColor = Kp.colors.muted,
    )
}

/** Nominal dalam Rupiah utuh; "1.500" = Rp 1.500. */
@Composable
fun MoneyField(
    label: String,
    value: Long?,
    onChange: (Long?) -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    error: String? = null,
    enabled: Boolean = true,
    /** Izinkan nilai 0 — input berisi nol saja jadi 0, bukan kosong. */
    allowZero: Boolean = false,
    required: Boolean = false,
) {
    // The field text is the bare digit string, and null shows an empty field. Any grouping
    // separators come only from ThousandsTransformation, so onValueChange receives what the user
    // typed on top of plain digits.
    val digits = value?.toString() ?: ""
    // Pada nominal besar, konversi ke satuan besar membantu membaca sekilas.
    val besaran = value?.takeIf { it >= 1_000 }?.let { "= ${rupiahBesaran(it)}" }
    // An error replaces both the supporting text and the magnitude hint. Otherwise the parts are
    // joined with " · ". For example, supporting "Saldo awal" and value 2500 give "Saldo awal · =
    // " plus rupiahBesaran(2500). With neither part, the join yields an empty string, takeIf turns
    // it into null, and the supporting slot is left out.
    val keterangan = error ?: listOfNotNull(supporting, besaran)
        .joinToString(" · ").takeIf { it.isNotEmpty() }
    // Each edit is reduced to digits, capped at 13 characters, and stripped of leading zeros.
    // Thirteen digits top out at 9,999,999,999,999, well inside Long, so toLongOrNull never fails
    // on overflow. A pasted "1.500" becomes 1500, and "007" becomes 7.
    KpField(
        value = digits,
        onValueChange = { raw ->
            val filtered = raw.filter { it.isDigit() }.take(13)
            val stripped = filtered.trimStart('0')
            val normalized = when {
                stripped.isNotEmpty() -> stripped
                // A field typed as all zeros, such as "000", becomes 0 only when allowZero is set;
                // otherwise it becomes empty and onChange receives null. An empty or non-digit
                // edit always reports null.
                allowZero && filtered.isNotEmpty() -> "0"
                else -> ""
            }
            onChange(normalized.toLongOrNull())
        },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(fieldLabel(label, required)) },
        leadingIcon = { Text("Rp", style = Num, color = Kp.colors.muted) },
        supportingText = keterangan?.let { { Text(it) } },
        isError = error != null,
        singleLine = true,
        visualTransformation = ThousandsTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        textStyle = Num,
        colors = kpFieldColors(),
    )
}

/** Input teks/angka satu baris. */
@Composable
fun TextInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    error: String? = null,
    optional: Boolean = false,
    maxLength: Int = 200,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
    /** Tandai wajib dengan `*` berwarna aksen di label. */
    required: Boolean = false,
    /** Teks bantuan — ditampilkan hanya bila tidak ada error. */
    helper: String? = null,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
) {
    // Text longer than maxLength is cut, not rejected, so pasting 250 characters into the default
    // limit keeps the first 200. An error hides the helper text, and with neither there is no
    // supporting slot.
    KpField(
        value = value,
        onValueChange = { onChange(it.take(maxLength)) },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(fieldLabel(label, required, optional)) },
        placeholder = placeholder?.let { { Text(it, color = Kp.colors.muted) } },
        trailingIcon = trailing,
        supportingText = (error ?: helper)?.let { { Text(it) } },
        isError = error != null,
        singleLine = singleLine,
        visualTransformation = password,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = keyboardActions,
        colors = kpFieldColors(),
    )
}

/**
 * Label polos + "*" berwarna aksen (wajib) / "(opsional)" redup (bila [optional]).
 */
@Composable
fun fieldLabel(label: String, required: Boolean = false, optional: Boolean = false): AnnotatedString {
    // Both colours are read once before the builder runs, and the builder lambda only uses these
    // captured values.
    val accent = Kp.colors.accent
    val muted = Kp.colors.muted
    return buildAnnotatedString {
        // The two flags are independent and both may apply. fieldLabel("Nominal", required = true,
        // optional = true) yields "Nominal *  (opsional)", with " *" in semibold accent and the
        // note in normal-weight muted text.
        append(label)
        if (required) {
            withStyle(SpanStyle(color = accent, fontWeight = FontWeight.SemiBold)) { append(" *") }
        }
        if (optional) {
            withStyle(SpanStyle(color = muted, fontWeight = FontWeight.Normal)) { append("  (opsional)") }
        }
    }
}

/** Field kata sandi: tombol tampilkan/sembunyikan. */
@Composable
fun PasswordInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    helper: String? = null,
    required: Boolean = false,
    placeholder: String? = null,
    enabled: Boolean = true,
    maxLength: Int = 200,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // The visibility flag is held with plain remember, not saved state, so the password goes back
    // to masked whenever this composable is created again.
    var visible by remember { mutableStateOf(false) }
    // Editing matches TextInput: input is truncated to maxLength, and an error takes precedence
    // over the helper. The password keyboard type is used and autocorrect is turned off. The
    // show/hide button is disabled together with the field.
    KpField(
        value = value,
        onValueChange = { onChange(it.take(maxLength)) },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(fieldLabel(label, required)) },
        placeholder = placeholder?.let { { Text(it, color = Kp.colors.muted) } },
        supportingText = (error ?: helper)?.let { { Text(it) } },
        isError = error != null,
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = imeAction,
        ),
        keyboardActions = keyboardActions,
        trailingIcon = {
            IconButton(onClick = { visible = !visible }, enabled = enabled) {
                Text(
                    if (visible) "Sembunyikan" else "Tampilkan",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = Kp.colors.accent,
                )
            }
        },
        colors = kpFieldColors(),
    )
}

/**
 * Maps the date to midnight UTC. Because toLocalDate below reads millis back in UTC, converting a
 * date to millis and back gives the same date whatever the device time zone. The date picker's
 * millis are compared the same way.
 */
internal fun LocalDate.toUtcMillis(): Long =
    atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

/** Milidetik UTC → LocalDate (pakai UTC agar tanggal tidak bergeser zona waktu). */
internal fun Long.toLocalDate(): LocalDate =
    Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

/** Field tanggal dengan pemilih kalender (Material). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(
    label: String,
    value: LocalDate,
    onChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    min: LocalDate? = null,
    max: LocalDate = LocalDate.now(),
    error: String? = null,
) {
    // The calendar dialog is composed only while this flag is true. Confirming, cancelling or
    // dismissing it sets the flag back to false.
    var open by remember { mutableStateOf(false) }
    // Seluruh area field jadi pemicu pemilih tanggal.
    val interaction = remember { MutableInteractionSource() }
    // The field is read-only, so a tap on it would not open anything by itself. A collected
    // PressInteraction.Release opens the picker, while a press cancelled by dragging away does
    // not. The interaction source is remembered, so this collector runs for as long as the field
    // is composed.
    LaunchedEffect(interaction) {
        interaction.interactions.collect { if (it is PressInteraction.Release) open = true }
    }
    // The field shows tanggalPanjang of the ISO text from LocalDate.toString(). onValueChange does
    // nothing, and the value changes only through the dialog's confirm button.
    KpField(
        value = tanggalPanjang(value.toString()),
        onValueChange = {},
        modifier = modifier.fillMaxWidth(),
        readOnly = true,
        interactionSource = interaction,
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { open = true }) { Icon(KpIcon.Calendar, null) }
        },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        colors = kpFieldColors(),
    )
    if (open) {
        // Kalender pakai lokal Indonesia, bukan bahasa perangkat.
        val config = LocalConfiguration.current
        // A copy of the configuration with the Indonesian locale set, leaving the device
        // configuration itself untouched. It is rebuilt only when the ambient configuration
        // changes.
        val indonesia = remember(config) {
            android.content.res.Configuration(config).apply { setLocale(Locale("id", "ID")) }
        }
        // Only the picker subtree sees the Indonesian configuration; the text field above keeps
        // the device one.
        CompositionLocalProvider(LocalConfiguration provides indonesia) {
            // The state lives inside the open branch, so it is discarded on close and recreated on
            // the next open. Each opening therefore starts from the committed value rather than
            // from an earlier pick that was never confirmed.
            val state = rememberDatePickerState(
                initialSelectedDateMillis = value.toUtcMillis(),
                selectableDates = object : SelectableDates {
                    // Bounds are inclusive, and a null min means no lower bound. The default max
                    // is LocalDate.now() in the device zone, taken each time DateField is called,
                    // so later days are blocked unless the caller passes another max.
                    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                        val d = utcTimeMillis.toLocalDate()
                        return (min == null || !d.isBefore(min)) && !d.isAfter(max)
                    }
                },
            )
            // If the picker has no selection, selectedDateMillis is null and confirming just
            // closes without calling onChange. Cancelling or dismissing discards the pick.
            DatePickerDialog(
                onDismissRequest = { open = false },
                confirmButton = {
                    TextButton(onClick = {
                        state.selectedDateMillis?.let { onChange(it.toLocalDate()) }
                        open = false
                    }) { Text("OK") }
                },
                dismissButton = { TextButton(onClick = { open = false }) { Text("Batal") } },
            ) { DatePicker(state = state, title = { Text(label) }) }
        }
    }
}

/**
 * Field jam dengan pemilih jam (TimePicker Material 3).
 * Nilai disimpan "HH:mm"; ditampilkan dengan pemisah titik.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
) {
    var open by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // enabled is a key because the collector captures it when launched. Without the restart, a
    // field that became disabled would still open on tap with the stale true value, and the
    // reverse case would stay closed.
    LaunchedEffect(interaction, enabled) {
        interaction.interactions.collect {
            if (it is PressInteraction.Release && enabled) open = true
        }
    }
    // The value is stored as "HH:mm" and shown with a dot, so "09:30" displays as "09.30".
    KpField(
        value = value.replace(':', '.'),
        onValueChange = {},
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        readOnly = true,
        interactionSource = interaction,
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { open = true }, enabled = enabled) { Icon(KpIcon.Clock, null) }
        },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        colors = kpFieldColors(),
    )
    if (open) {
        // Missing or non-numeric parts fall back to 9 for the hour and 0 for the minutes, and
        // out-of-range numbers are clamped. An empty value splits to one blank part and opens at
        // 09:00, "7" opens at 07:00, and "25:75" opens at 23:59.
        val (init_jam, init_mnt) = value.split(":").let {
            (it.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 9) to
                (it.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0)
        }
        @OptIn(ExperimentalMaterial3Api::class)
        val state = rememberTimePickerState(init_jam, init_mnt, is24Hour = true)
        // Confirming formats with Locale.ROOT, so digits are ASCII and zero-padded in any device
        // locale: hour 7 and minute 5 become "07:05". Cancelling or dismissing leaves the value
        // unchanged.
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(label) },
            text = { TimePicker(state = state) },
            containerColor = Kp.colors.surface,
            confirmButton = {
                KpTextButton(onClick = {
                    onChange(String.format(Locale.ROOT, "%02d:%02d", state.hour, state.minute))
                    open = false
                }) { Text("OK") }
            },
            dismissButton = { KpTextButton(onClick = { open = false }) { Text("Batal") } },
        )
    }
}

/**
 * Dropdown pilihan; opsi boleh membawa [Option.trailing] yang ikut tampil
 * di ringkasan field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> OptionField(
    label: String,
    options: List<Option<T>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = "Pilih…",
    error: String? = null,
    supporting: String? = null,
    required: Boolean = false,
) {
    var expanded by remember { mutableStateOf(false) }
    // Options are matched to selected by equality, and the first match wins. If no option matches,
    // the field text is empty and the placeholder shows instead.
    val current = options.find { it.value == selected }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier.fillMaxWidth(),
    ) {
        // The field shows the matched option's label, followed by " · " and its trailing text when
        // that is present.
        KpField(
            // Saat terpilih, ringkasan lengkap (label + hint trailing) tampil di field.
            value = current?.let { listOfNotNull(it.label, it.trailing).joinToString(" · ") } ?: "",
            onValueChange = {},
            readOnly = true,
            label = { Text(fieldLabel(label, required)) },
            placeholder = { placeholder?.let { Text(it, color = Kp.colors.muted) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            supportingText = (error ?: supporting)?.let { { Text(it) } },
            isError = error != null,
            colors = kpFieldColors(),
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        // Every option whose value equals selected is shown in ink and semibold. Clicking any
        // item, including the one already selected, reports its value and closes the menu.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = MaterialTheme.shapes.medium,
            containerColor = Kp.colors.surface,
            border = BorderStroke(1.dp, Kp.colors.line),
        ) {
            options.forEach { opt ->
                val isOn = opt.value == selected
                DropdownMenuItem(
                    text = {
                        Text(
                            opt.label,
                            color = if (isOn) Kp.colors.ink else Kp.colors.muted,
                            fontWeight = if (isOn) FontWeight.SemiBold else FontWeight.Medium,
                        )
                    },
                    onClick = { onSelect(opt.value); expanded = false },
                )
            }
        }
    }
}

/** Segmented control untuk pilihan kecil tanpa layar tambahan. */
@Composable
fun <T> SegmentedChoice(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each segment is a selectable with the RadioButton role inside a selectableGroup, so
    // accessibility services treat the row as a single-choice group. weight(1f) gives every
    // segment the same width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // IntrinsicSize.Min + fillMaxHeight: semua segmen setinggi segmen tertinggi.
            .height(IntrinsicSize.Min)
            .clip(controlShape)
            .background(Kp.colors.sunken)
            .padding(4.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Selection is decided by equality with selected, so two options sharing a value would
        // both appear selected.
        options.forEach { (value, label) ->
            val on = value == selected
            // Tiap segmen tombol sendiri; saat terpilih berpanel surface dengan garis tepi.
            val seg = RoundedCornerShape(8.dp)
            // Clipping comes before the fill and border so the selected panel follows the rounded
            // shape, and before selectable so its press indication is clipped too. The inner
            // padding comes after selectable, so the touch area covers the whole segment. The
            // minimum height of 40dp applies even when every label fits on one line.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 40.dp)
                    .clip(seg)
                    .then(
                        if (on) Modifier
                            .background(Kp.colors.surface)
                            .border(1.dp, Kp.colors.lineStrong, seg)
                        else Modifier,
                    )
                    .selectable(selected = on, onClick = { onSelect(value) }, role = Role.RadioButton)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Label panjang dipotong dengan ellipsis, paling banyak dua baris.
                Text(
                    label,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (on) Kp.colors.ink else Kp.colors.muted,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/** Kunci idempotensi yang bertahan selama layar tetap dalam komposisi. */
@Composable
fun rememberIdempotencyKey(): IdempotencyKey = remember { IdempotencyKey() }

/** Ambil pesan error server per-field (format backend `fields` Map). */
fun Throwable.fieldError(field: String): String? =
    (this as? ApiFailure)?.fields?.get(field)?.firstOrNull()
