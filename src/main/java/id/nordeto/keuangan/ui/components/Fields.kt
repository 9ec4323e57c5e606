/*
 * Input primitives for forms: a base text field, a form-level error line, a radio mark and a
 * selectable chip. KpField passes every argument straight to OutlinedTextField and only fixes the
 * shape to controlShape, with colors defaulting to kpFieldColors; specialised fields build on it.
 * RadioMark and KpChip keep no state of their own: the caller supplies selected and reacts to taps
 * through the callback. KpIcon gives the icons used by these fields one shared name.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.theme.Kp

/** Ikon yang dipakai field kit ini. */
object KpIcon {
    /**
     * These getters return the Material outlined icons on each read rather than storing their own
     * copies.
     */
    val Calendar: ImageVector get() = Icons.Outlined.CalendarMonth
    val Clock: ImageVector get() = Icons.Outlined.Schedule
}

/**
 * Dasar semua field teks: OutlinedTextField dengan [controlShape] dan warna [kpFieldColors].
 * Field khusus (uang, tanggal, kata sandi, pilihan) dibangun di atasnya.
 */
@Composable
fun KpField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    prefix: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    interactionSource: MutableInteractionSource? = null,
    colors: TextFieldColors = kpFieldColors(),
) {
    // Shape is not a parameter, so every field built on KpField gets controlShape; all other
    // arguments are passed on unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        prefix = prefix,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        interactionSource = interactionSource,
        shape = controlShape,
        colors = colors,
    )
}

/** Pesan error umum formulir (di luar field); tidak menggambar apa pun bila [text] null. */
@Composable
fun FormErrorText(text: String?) {
    // Returning early adds no node for null, so a spaced column gets no empty gap; an empty string
    // still shows an empty Text.
    if (text == null) return
    // The text is drawn in the bad color with bodyMedium, directly in the caller's layout.
    Text(text, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.bad)
}

/** Tanda radio bulat: garis lineStrong, saat terpilih bercincin ink dengan titik di tengah. */
@Composable
fun RadioMark(selected: Boolean, modifier: Modifier = Modifier) {
    // The ring is a 20dp circle: 2dp ink when selected and 1.5dp lineStrong otherwise. The clip
    // comes before the border so the border follows the circle.
    Box(
        modifier
            .size(20.dp)
            .clip(CircleShape)
            .border(if (selected) 2.dp else 1.5.dp, if (selected) Kp.colors.ink else Kp.colors.lineStrong, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A 10dp dot inside the 20dp ring with its 2dp border leaves a 3dp gap on each side ((20 −
        // 2·2 − 10) / 2).
        if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(Kp.colors.ink))
    }
}

/** Chip pilihan ringkas; saat terpilih berisi accentSoft. [icon] tampil di depan label. */
@Composable
fun KpChip(
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    icon: ImageVector? = null,
) {
    // Unselected, the chip has a surface fill, ink text and a lineStrong border; selected, it has
    // an accentSoft fill, accentStrong label and icon, and an accent border. The border is always
    // built with enabled = true. A null icon gives leadingIcon = null, so no space is kept for it.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelLarge) },
        leadingIcon = icon?.let { { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) } },
        shape = controlShape,
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Kp.colors.surface,
            labelColor = Kp.colors.ink,
            iconColor = Kp.colors.ink,
            selectedContainerColor = Kp.colors.accentSoft,
            selectedLabelColor = Kp.colors.accentStrong,
            selectedLeadingIconColor = Kp.colors.accentStrong,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = Kp.colors.lineStrong,
            selectedBorderColor = Kp.colors.accent,
        ),
    )
}
