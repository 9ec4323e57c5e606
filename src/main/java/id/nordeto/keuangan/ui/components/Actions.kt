/*
 * Provides an overflow icon button whose dropdown lists action items, and a confirmation flow in
 * which a ConfirmState from rememberConfirm holds a pending request that ConfirmDialog renders
 * through KpDialog. The LocalReadOnly flag removes write actions before the menu is built. Both
 * the menu and the dialog close themselves before they run the chosen callback. The danger flag
 * switches text, icons or the confirm button to the bad color.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import id.nordeto.keuangan.ui.LocalReadOnly
import id.nordeto.keuangan.ui.theme.Kp

/**
 * Interaksi aksi dan konfirmasi:
 *  • [ActionMenu]   — tombol ⋮ bertitik-tiga yang membuka menu vertikal.
 *  • [ConfirmDialog] — konfirmasi bergaya app.
 */

/**
 * Tombol ⋮ + dropdown. Dalam mode baca-saja aksi tulis disembunyikan;
 * bila tak ada aksi tersisa, tidak ada yang ditampilkan.
 */
@Composable
fun ActionMenu(actions: List<ActionItem>, label: String = "Aksi") {
    val read = LocalReadOnly.current
    // In read-only mode only items with write false stay, so [edit (write), share] shows only
    // share; outside read-only mode both show.
    val shown = if (read) actions.filter { !it.write } else actions
    // This returns before the remember call, so an empty list emits nothing and the expanded flag
    // starts false again when items reappear.
    if (shown.isEmpty()) return

    // The icon button sets this open flag, and both dismissal and any item click clear it.
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Outlined.MoreVert, label, tint = Kp.colors.ink)
        }
        // The surrounding Box anchors the menu to the icon button's position.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = MaterialTheme.shapes.medium,
            containerColor = Kp.colors.surface,
            border = BorderStroke(1.dp, Kp.colors.line),
        ) {
            // A danger item shows its label and icon in the bad color. Its icon has no content
            // description because the label text already names the action.
            shown.forEach { item ->
                val tint = if (item.danger) Kp.colors.bad else Kp.colors.ink
                // The click handler closes the menu before it calls the item's action.
                DropdownMenuItem(
                    text = { Text(item.label, color = tint) },
                    onClick = { expanded = false; item.onClick() },
                    leadingIcon = { Icon(item.icon, null, tint = tint) },
                )
            }
        }
    }
}

/* ─── confirm dialog ──────────────────────────────────────────────────────── */

@Composable
fun rememberConfirm(): ConfirmState = remember { ConfirmState() }

/** Menampilkan [KpDialog] selama `state.pending` terisi; keduanya mengosongkannya lagi. */
@Composable
fun ConfirmDialog(state: ConfirmState) {
    // Nothing is drawn while pending is null. The request is kept in p, so the callbacks below
    // still see it after pending is cleared.
    val p = state.pending ?: return
    // Confirm clears pending and then runs the request's callback, while dismiss only clears it.
    KpDialog(
        title = p.title,
        text = p.text,
        confirmLabel = p.confirmLabel,
        onConfirm = { state.pending = null; p.onConfirm() },
        onDismiss = { state.pending = null },
        dismissLabel = p.dismissLabel,
        danger = p.danger,
    )
}

/**
 * Dialog bergaya app — kartu surface dengan judul, teks, dan dua aksi.
 */
@Composable
fun KpDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String = "Batal",
    danger: Boolean = false,
) {
    // Back presses and taps outside the dialog reach onDismiss, the same handler as the cancel
    // button.
    Dialog(onDismissRequest = onDismiss) {
        // The card fills the window's width up to a cap of 360 dp.
        Surface(
            modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            color = Kp.colors.surface,
            border = BorderStroke(1.dp, Kp.colors.line),
        ) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, color = Kp.colors.ink, style = MaterialTheme.typography.titleMedium)
                Text(text, color = Kp.colors.muted, style = MaterialTheme.typography.bodyMedium)
                // The buttons sit at the row's end with 10 dp gaps, with cancel first and confirm
                // last.
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp, Alignment.End)) {
                    OutlinedButton(onDismiss) { Text(dismissLabel) }
                    // With danger set, the confirm button has the bad color and white text.
                    // Otherwise it keeps the theme's default button colors.
                    if (danger) {
                        Button(
                            onClick = onConfirm,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Kp.colors.bad, contentColor = Color.White,
                            ),
                        ) { Text(confirmLabel) }
                    } else {
                        Button(onConfirm) { Text(confirmLabel) }
                    }
                }
            }
        }
    }
}
