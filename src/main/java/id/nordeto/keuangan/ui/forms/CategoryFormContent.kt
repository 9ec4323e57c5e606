/*
 * Renders the body of the category form: a kind selector, or a lock notice in its place, then a
 * name field, an optional group picker for expense categories, and an active switch when editing.
 * All values live in MutableState objects owned by the caller, so each edit writes straight into
 * that state. Each edit also calls errors.touch with the field key ("kind", "name", "group_id",
 * "is_active"). Messages are read back through errors.of under the same keys.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.components.TextInput
import id.nordeto.keuangan.ui.screens.KasRadioCard
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.groupColor

/**
 * Isi form Kategori — jenis, nama dan (bila pengeluaran) pos.
 *
 * Jenis terkunci setelah dipakai.
 *
 * @param used jumlah transaksi yang memakai kategori ini.
 */
@Composable
fun CategoryFormContent(
    kindLocked: Boolean,
    used: Int,
    category: Category?,
    kindState: MutableState<String>,
    errors: FieldErrors,
    nameState: MutableState<String>,
    groupIdState: MutableState<Int?>,
    activeState: MutableState<Boolean>,
    groups: List<Group>,
) {
    // In locked mode the kind is only shown as text, and any value other than "out" is labelled
    // Pemasukan.
    if (kindLocked) {
        InfoPlate(
            "Jenis: ${if (kindState.value != "out") "Pemasukan" else "Pengeluaran"}. " +
                "Tidak bisa diganti karena sudah dipakai $used transaksi.",
            icon = Icons.Outlined.Lock,
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "Untuk mencatat",
                style = MaterialTheme.typography.labelMedium,
                color = Kp.colors.ink,
            )
            // The option keys "out" and "in" are the exact strings written into kindState and
            // compared elsewhere in this form.
            SegmentedChoice(
                options = listOf("out" to "Pengeluaran", "in" to "Pemasukan"),
                selected = kindState.value,
                onSelect = { kindState.value = it; errors.touch("kind") },
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The placeholder follows kindState, so picking a kind above swaps the example text on the
        // next recomposition.
        TextInput(
            label = "Nama kategori",
            value = nameState.value,
            onChange = { nameState.value = it; errors.touch("name") },
            placeholder = if (kindState.value == "out") "mis. Makan & belanja dapur"
                          else "mis. Gaji, Usaha sampingan",
            error = errors.of("name"),
            maxLength = NAME_MAX,
        )
        // The help text is hidden while the name has an error, so only one message shows under the
        // field.
        if (errors.of("name") == null) {
            Hint("Tulis seperti yang akan dicari saat mencatat. Maks. 60 huruf.")
        }
    }

    // Pos hanya untuk pengeluaran.
    val active = groups.filter { it.isActive || it.id == groupIdState.value }
    // The filter keeps active groups plus the currently selected group even if it is inactive, so
    // an existing assignment still appears. Switching to income hides this section but leaves
    // groupIdState unchanged.
    if (kindState.value == "out" && active.isNotEmpty()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Masuk pos mana? (opsional)",
                style = MaterialTheme.typography.labelMedium,
                color = Kp.colors.ink)
            val noGroupSelected = groupIdState.value == null
            // This card is selected when groupIdState is null, and choosing it clears the group.
            KasRadioCard(
                title = "Tanpa pos",
                description = "Bisa diberi pos kapan saja.",
                selected = noGroupSelected,
                onSelect = { groupIdState.value = null; errors.touch("group_id") },
            )
            active.forEach { g ->
                val title = g.name + if (g.isActive) "" else " (nonaktif)"
                // A blank description becomes null instead of an empty line.
                val desc = g.description?.takeIf { it.isNotBlank() }
                KasRadioCard(
                    title = title,
                    description = desc,
                    selected = groupIdState.value == g.id,
                    onSelect = { groupIdState.value = g.id; errors.touch("group_id") },
                    dotColor = Kp.colors.groupColor(g.color), // warna pos sendiri
                )
            }
            val err = errors.of("group_id")
            // An error replaces the help text and switches the hint to error styling.
            Hint(err ?: "Pos mengelompokkan kategori di grafik Laporan.", error = err != null)
        }
    }

    // The active switch appears only when an existing category is passed in.
    if (category != null) {
        Column {
            HorizontalDivider(color = Kp.colors.line)
            SwitchRow(
                label = "Aktif",
                hint = "Nonaktif = tidak muncul saat mencatat. Transaksi lama tetap.",
                checked = activeState.value,
                onChecked = { activeState.value = it; errors.touch("is_active") },
            )
        }
    }
}
