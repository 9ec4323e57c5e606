/*
 * Provides a category form field and the bottom-sheet picker it opens, where the user can choose
 * or create a category of one kind. CategoryField shows a read-only field; releasing a press on it
 * sets local pickerOpen state, which puts CategoryPickerSheet into the composition, and picking,
 * creating or dismissing clears that state again. The sheet keeps only active categories of the
 * kind, filters them by the trimmed query and groups the visible ones through categorySections
 * using the groups from LocalReference. When no name matches exactly, it offers to create one
 * through the repository on a coroutine, with a busy flag blocking repeat submits.
 */
package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.ApiFailure
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.ui.LocalDataChanged
import id.nordeto.keuangan.ui.LocalReference
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpField
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.controlShape
import id.nordeto.keuangan.ui.components.kpFieldColors
import id.nordeto.keuangan.ui.theme.Kp

import kotlinx.coroutines.launch

import java.util.Locale

const val CATEGORY_MANAGE = "categories.manage"

/** Longest category name the picker accepts. */
internal const val NAME_MAX = 60

/**
 * Shown both by CategoryField and by the sheet's zero state when the kind has no active category
 * and the user may not create one.
 */
const val NO_CATEGORY_HINT =
    "Belum ada kategori. Minta Kepala keluarga atau Pasangan menambahkannya."

/** Noun for the kind, used in the empty-list copy: "belum ada kategori pemasukan". */
private fun kindNoun(kind: String): String = if (kind == "in") "pemasukan" else "pengeluaran"

/** The zero state's example name, shaped to the kind. */
private fun exampleName(kind: String): String = if (kind == "in") "mis. Gaji" else "mis. Makan"

/**
 * Categories sorted by name and split into sections per group; categories outside every group
 * come last, under "Tanpa pos", or without a header when no group section exists.
 */
private fun categorySections(
    categories: List<Category>,
    groups: List<Group>,
): List<Pair<String?, List<Category>>> {
    // Lowercasing with Locale.ROOT makes the order case-insensitive and the same on every device
    // locale; each section keeps this order because filter preserves it.
    val byName = categories.sortedBy { it.name.lowercase(Locale.ROOT) }
    // Sections follow the order of groups as given, not by name, and a group with no matching
    // category gets no section.
    val perPos = groups
        .map { group -> group.name to byName.filter { it.groupId == group.id } }
        .filter { it.second.isNotEmpty() }
    // Collects categories whose groupId matches no listed group, including a null groupId; e.g.
    // groups A(1), B(2) and categories x(1), y(null), z(3) give [("A",[x]), ("Tanpa pos",[y,z])],
    // with B dropped.
    val tanpaPos = byName.filter { c -> groups.none { it.id == c.groupId } }
    // With no grouped sections the leftover list gets a null name, so the caller draws no header;
    // with no categories at all the result is empty.
    return perPos +
        if (tanpaPos.isEmpty()) emptyList()
        else listOf((if (perPos.isEmpty()) null else "Tanpa pos") to tanpaPos)
}

/** The first non-blank field error of an [ApiFailure], else the message, else [fallback]. */
private fun Throwable.serverText(fallback: String): String =
    (this as? ApiFailure)?.fields?.values?.firstOrNull()?.firstOrNull()?.takeIf { it.isNotBlank() }
        ?: message
        ?: fallback

/**
 * The category field for a typed record form. The field is never editable —
 * it always opens the picker.
 */
@Composable
fun CategoryField(
    container: AppContainer,
    kind: String,
    categories: List<Category>,
    selected: Int?,
    canCreate: Boolean,
    onSelect: (Category) -> Unit,
    onCreated: (Category) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Kategori",
    error: String? = null,
    supporting: String? = null,
) {
    // The sheet exists only while this is true, and its query, busy and error state live and die
    // with it.
    var pickerOpen by remember { mutableStateOf(false) }
    // Null when nothing is selected or the id is missing from the list; it is not filtered by kind
    // or isActive, so an inactive selected category still shows its name.
    val chosen = categories.firstOrNull { it.id == selected }
    // Uses the same kind-and-active test as the sheet's active list, so true here means the sheet
    // would open on its zero state.
    val empty = categories.none { it.kind == kind && it.isActive }

    // Nothing to pick and no right to create: explain instead of showing a field.
    if (empty && !canCreate) {
        // The error is still shown under the hint so a required-field message is not lost when no
        // field is drawn.
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = Kp.colors.ink,
            )
            InfoPlate(NO_CATEGORY_HINT)
            FormErrorText(error)
        }
        return
    }

    // The read-only field opens the picker when pressed.
    val interaction = remember { MutableInteractionSource() }
    // A read-only field does not open anything by itself, so presses are watched instead; Release,
    // not Press, means a touch that ends as a cancel or drag does not open the picker.
    LaunchedEffect(interaction) {
        interaction.interactions.collect {
            if (it is PressInteraction.Release) pickerOpen = true
        }
    }

    // An empty value lets the placeholder show; onValueChange ignores input because the field is
    // read-only; an error takes the supporting-text slot ahead of supporting, and only an error
    // sets isError.
    KpField(
        value = chosen?.name.orEmpty(),
        onValueChange = {},
        modifier = modifier.fillMaxWidth(),
        readOnly = true,
        label = { Text(label) },
        placeholder = {
            Text(
                when {
                    // Checked first, but since the empty case without create rights returned
                    // earlier, empty here always comes with canCreate.
                    empty -> "Buat kategori pertama"
                    canCreate -> "Pilih atau buat kategori"
                    else -> "Pilih kategori"
                },
                color = Kp.colors.muted,
            )
        },
        trailingIcon = {
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                tint = Kp.colors.muted,
            )
        },
        supportingText = (error ?: supporting)?.let { message -> { Text(message) } },
        isError = error != null,
        singleLine = true,
        interactionSource = interaction,
        colors = kpFieldColors(),
    )

    if (pickerOpen) {
        // Each callback clears pickerOpen before forwarding, so the sheet leaves the composition
        // whichever way it ends.
        CategoryPickerSheet(
            container = container,
            kind = kind,
            categories = categories,
            selected = selected,
            canCreate = canCreate,
            onPick = { category ->
                pickerOpen = false
                onSelect(category)
            },
            onCreated = { category ->
                pickerOpen = false
                onCreated(category)
            },
            onDismiss = { pickerOpen = false },
        )
    }
}

/**
 * The picker itself — a search box over the list, a guided zero state, and an
 * inline "create new" row.
 */
@Composable
fun CategoryPickerSheet(
    container: AppContainer,
    kind: String,
    categories: List<Category>,
    selected: Int?,
    canCreate: Boolean,
    onPick: (Category) -> Unit,
    onCreated: (Category) -> Unit,
    onDismiss: () -> Unit,
    title: String = "Pilih kategori",
    taken: Set<Int> = emptySet(),
    takenLabel: String = "",
) {
    // The reference supplies the groups used for section headers; dataChanged is called after a
    // successful create.
    val reference = LocalReference.current
    val dataChanged = LocalDataChanged.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed only when categories or kind change, not on each keystroke.
    val active = remember(categories, kind) {
        categories.filter { it.kind == kind && it.isActive }
    }
    // The raw query stays in the field; matching and creation use the trimmed form, e.g. "  Gaji "
    // becomes "Gaji".
    val typed = query.trim()
    // Substring match ignoring case, e.g. "ma" keeps both "Makan" and "Rumah".
    val visible = if (typed.isEmpty()) active else active.filter { it.name.contains(typed, ignoreCase = true) }
    // An exact match means picking, not creating.
    val exact = active.firstOrNull { it.name.equals(typed, ignoreCase = true) }

    // Shared by the Done key, the zero-state button and the inline create row; busy blocks a
    // second request while one is running.
    fun create() {
        if (busy) return
        // Reachable mainly through the zero-state button, which stays enabled on blank input; the
        // Done key and create row never call this with an empty name.
        if (typed.isEmpty()) {
            error = "Ketik nama kategorinya dulu."
            return
        }
        // Clears the previous message so a retry does not show a stale error while running.
        error = null
        busy = true
        scope.launch {
            // The request carries the trimmed name and this sheet's kind.
            container.repository.call { createCategoryRequest(typed, kind) }
                .onSuccess { category ->
                    dataChanged()
                    // dataChanged runs first, then the new category goes to the caller, which in
                    // CategoryField also closes the sheet.
                    onCreated(category)
                }
                .onFailure { e ->
                    error = e.serverText("Kategori belum berhasil dibuat. Coba lagi.")
                }
            // Runs after either outcome, re-enabling the button and the create row.
            busy = false
        }
    }

    // The IME's done key picks the exact match or creates the typed name.
    val onImeDone = KeyboardActions(onDone = {
        if (exact != null && exact.id !in taken) {
            // A taken exact match does nothing on Done: it cannot be picked and, since a match
            // exists, no duplicate is created.
            onPick(exact)
        } else if (exact == null && canCreate && typed.isNotEmpty()) {
            // With an empty name Done does nothing, unlike the zero-state button, which reports
            // the missing name.
            create()
        }
    })
    // Done is the action that triggers onImeDone on both name fields.
    val nameOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.Sentences,
        imeAction = ImeAction.Done,
    )

    KpSheet(title = title, onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when {
                // Guided zero state: an example of this kind.
                active.isEmpty() -> {
                    if (!canCreate) {
                        InfoPlate(NO_CATEGORY_HINT)
                    } else {
                        Text(
                            "Belum ada kategori ${kindNoun(kind)}. Buat yang pertama, cukup dengan namanya. " +
                                "Kategori lain bisa ditambah kapan saja.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Kp.colors.muted,
                        )
                        // Input is cut to NAME_MAX characters before it is stored, so the trimmed
                        // name sent to the server is at most that long; typing also clears any
                        // error.
                        KpField(
                            value = query,
                            onValueChange = {
                                query = it.take(NAME_MAX)
                                error = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Nama kategori") },
                            placeholder = { Text(exampleName(kind)) },
                            supportingText = error?.let { message -> { Text(message) } },
                            isError = error != null,
                            keyboardOptions = nameOptions,
                            keyboardActions = onImeDone,
                            singleLine = true,
                            colors = kpFieldColors(),
                        )
                        // Enabled on blank input so a press shows the "Ketik nama" message; with
                        // nothing typed the label reads «».
                        KpButton(
                            onClick = ::create,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                        ) { Text(if (busy) "Membuat «$typed»…" else "Buat kategori «$typed»") }
                    }
                }

                else -> {
                    // One field serves as both search box and new-name input; its error is drawn
                    // below by FormErrorText rather than inside the field.
                    KpField(
                        value = query,
                        onValueChange = {
                            query = it.take(NAME_MAX)
                            error = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(
                                if (canCreate) "Cari atau buat kategori ${kindNoun(kind)}"
                                else "Cari kategori ${kindNoun(kind)}",
                            )
                        },
                        leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                        keyboardOptions = nameOptions,
                        keyboardActions = onImeDone,
                        singleLine = true,
                        colors = kpFieldColors(),
                    )
                    FormErrorText(error)

                    // Built from the filtered list, so a group whose categories all miss the query
                    // gets no header.
                    Column {
                        // Grouped by pos; without any group section the list has no header.
                        categorySections(visible, reference.groups).forEach { (groupName, items) ->
                            if (groupName != null) {
                                Text(
                                    groupName,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Kp.colors.muted,
                                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                                )
                            }
                            // Dividers go only between rows of the same section, never above a
                            // section's first row.
                            items.forEachIndexed { index, category ->
                                if (index > 0) HorizontalDivider(color = Kp.colors.line)
                                // Taken rows can't be picked.
                                val owned = category.id in taken
                                val selectedRow = selected == category.id
                                // Taken rows stay visible but cannot be selected; selected drives
                                // the radio semantics and the check mark.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 52.dp)
                                        .selectable(
                                            selected = selectedRow,
                                            enabled = !owned,
                                            role = Role.RadioButton,
                                            onClick = { onPick(category) },
                                        )
                                        .padding(vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    Text(
                                        category.name,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = if (owned) Kp.colors.faint else Kp.colors.ink,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f),
                                    )
                                    // A row that is both taken and selected shows the taken label,
                                    // not the check.
                                    if (owned) {
                                        Text(
                                            takenLabel,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = Kp.colors.muted,
                                            maxLines = 1,
                                        )
                                    } else if (selectedRow) {
                                        Icon(
                                            Icons.Outlined.Check,
                                            contentDescription = "Dipilih",
                                            modifier = Modifier.size(24.dp),
                                            tint = Kp.colors.accent,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // The inline "create new" row for a typed name without an exact match.
                    if (typed.isNotEmpty() && exact == null) {
                        // Without create rights only an empty result gets a message; partial
                        // matches show nothing extra.
                        if (canCreate) {
                            // The divider separates the create row from list rows above it and is
                            // skipped when no row is shown.
                            if (visible.isNotEmpty()) HorizontalDivider(color = Kp.colors.line)
                            // Clipping before clickable keeps the press ripple inside
                            // controlShape; clicks are ignored while a create is running.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 52.dp)
                                    .clip(controlShape)
                                    .clickable(enabled = !busy, role = Role.Button, onClick = ::create)
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                Icon(
                                    Icons.Outlined.Add,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = Kp.colors.accent,
                                )
                                // The label echoes the trimmed name and switches to a progress
                                // text while busy.
                                Text(
                                    if (busy) "Membuat «$typed»…" else "Buat kategori «$typed»",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = Kp.colors.accent,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        } else if (visible.isEmpty()) {
                            // Shown when nothing matches and the user may not create categories.
                            Text(
                                "Tidak ada kategori yang cocok. Minta Kepala keluarga atau Pasangan menambahkannya.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = Kp.colors.muted,
                            )
                        }
                    }
                    // Adds space below the last row or message at the foot of the sheet.
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}
