/*
 * Shows the ready-made template sets in a bottom sheet and applies a chosen one through the
 * repository. Tapping a set's button marks it busy and calls applyTemplateSet, which runs
 * applyTemplateSetAction in a coroutine on the sheet's scope. On success, done gets the summary
 * from templateResultText and the sheet closes. On failure, the message is kept in the sheet's
 * error state and shown under the list, and the buttons are enabled again.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.TemplateResult
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.theme.Kp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val TEMPLATE_PERMISSION = "settings.manage"

/**
 * The list order is the display order. Each key must be distinct, because the sheet compares
 * busyKey against it to decide which button shows the progress label.
 */
val TEMPLATE_SETS = listOf(
    TemplateSet(
        key = "rumah_tangga",
        label = "Set awal keluarga",
        description = "Pos dan kategori umum untuk kebutuhan sehari-hari keluarga.",
    ),
    TemplateSet(
        key = "usaha",
        label = "Usaha sampingan",
        description = "Tambahan untuk keluarga yang punya usaha atau proyek sendiri, mis. katering rumahan atau jasa titip.",
    ),
)

fun templateResultText(set: TemplateSet, result: TemplateResult): String {
    // When both counts are zero, everything in the set already existed. Otherwise both numbers are
    // shown, e.g. 3 groups and 0 categories gives "label: 3 pos dan 0 kategori ditambahkan."
    if (result.groupsAdded + result.categoriesAdded == 0) return "Semua isi ${set.label} sudah ada."
    return "${set.label}: ${result.groupsAdded} pos dan ${result.categoriesAdded} kategori ditambahkan."
}

/** Adds the set through the repository; success is reported via [ScreenContext.done], failure via [onFailure]. */
fun ScreenContext.applyTemplateSet(
    scope: CoroutineScope,
    set: TemplateSet,
    onFailure: (String) -> Unit = notify,
    onFinished: () -> Unit = {},
) {
    scope.launch {
        // A failure whose exception has no message falls back to a generic retry text built from
        // the set label.
        container.repository.call { applyTemplateSetAction(set) }.fold(
            onSuccess = { done(templateResultText(set, it)) },
            onFailure = { onFailure(it.message ?: "${set.label} belum berhasil ditambahkan. Coba lagi.") },
        )
        // This runs after either fold branch within the same coroutine, so it always sees the
        // state that onSuccess or onFailure left behind.
        onFinished()
    }
}

/** Bottom sheet listing the template sets; each one can be added with a single tap. */
@Composable
fun TemplateSheet(ctx: ScreenContext, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds the key of the set being applied. While it is non-null, every button is disabled, so
    // only one set is applied at a time.
    var busyKey by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    KpSheet("Pakai set siap pakai", onDismiss) {
        Text(
            "Daftar pos dan kategori yang sudah jadi. Hanya menambah yang belum ada; yang sudah Anda buat tidak diubah.",
            style = MaterialTheme.typography.bodyMedium,
            color = Kp.colors.muted,
            modifier = Modifier.padding(bottom = 4.dp),
        )

        TEMPLATE_SETS.forEachIndexed { index, set ->
            if (index > 0) HorizontalDivider(color = Kp.colors.line)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(set.label, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
                    Text(set.description, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
                }
                // The onFailure passed here replaces the default notify. It stores the error and
                // clears busyKey before onFinished runs, so onFinished keeps the sheet open. On
                // success, busyKey stays set because the sheet is dismissed.
                KpOutlinedButton(
                    enabled = busyKey == null,
                    compact = true,
                    onClick = {
                        busyKey = set.key
                        error = null
                        ctx.applyTemplateSet(
                            scope = scope,
                            set = set,
                            onFailure = { error = it; busyKey = null },
                            onFinished = {
                                if (error == null) onDismiss()
                            },
                        )
                    },
                ) {
                    // Only the row whose key matches busyKey shows the progress text; the other
                    // rows stay labelled "Tambahkan" while disabled.
                    Text(if (busyKey == set.key) "Menambahkan..." else "Tambahkan")
                }
            }
        }

        // Shows the last failure message. It is reset to null at the start of the next tap.
        FormErrorText(error)
    }
}
