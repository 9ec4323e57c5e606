/*
 * Wraps the Material 3 top app bar and modal bottom sheet in the app's Kp colors and type styles.
 * The public KpTopBar forwards to the internal overload with a null scroll behavior, so only
 * callers of the internal overload get the switch from the canvas color to the surface color while
 * content scrolls. Title, navigation icon and action icons all use ink. KpSheet always opens fully
 * expanded and stacks its title above the caller's content in one padded column.
 */
package id.nordeto.keuangan.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.ui.theme.Kp

/** Bilah judul layar: judul satu baris dan subjudul redup opsional di atas kanvas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KpTopBar(
    title: String,
    subtitle: String? = null,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // A null scroll behavior means this bar keeps containerColor (canvas); scrolledContainerColor
    // only matters when the internal overload is given a behavior.
    KpTopBar(title, subtitle, navigationIcon, null, actions)
}

/** [KpTopBar] yang berganti warna surface saat isi digulir ([scrollBehavior]). */
@ExperimentalMaterial3Api
@Composable
internal fun KpTopBar(
    title: String,
    subtitle: String?,
    navigationIcon: @Composable () -> Unit,
    scrollBehavior: TopAppBarScrollBehavior?,
    actions: @Composable RowScope.() -> Unit,
) {
    // The title slot is a column, so the optional subtitle sits directly under the title inside
    // the bar's single title area.
    TopAppBar(
        title = {
            Column {
                // Both lines are limited to one line and end with an ellipsis, so a long name
                // cannot wrap and push the bar taller.
                Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null subtitle draws nothing under the title; an empty string would still add
                // an empty text line.
                subtitle?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
        navigationIcon = navigationIcon,
        actions = actions,
        scrollBehavior = scrollBehavior,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Kp.colors.canvas,
            scrolledContainerColor = Kp.colors.surface,
            titleContentColor = Kp.colors.ink,
            navigationIconContentColor = Kp.colors.ink,
            actionIconContentColor = Kp.colors.ink,
        ),
    )
}

/** Lembar bawah bergaya app: judul lalu isi bertumpuk; dibuka penuh, tanpa setengah-buka. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KpSheet(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet go straight from hidden to fully expanded.
    // onDismiss fires on a swipe down or a scrim tap, and the caller must stop composing KpSheet
    // there, because the sheet does not remove itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Kp.colors.surface,
        contentColor = Kp.colors.ink,
    ) {
        // Padding is 16dp on the sides and 24dp at the bottom, with none at the top; the 12dp
        // spacing applies between the title and every child of content.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = Kp.colors.ink)
            // content runs in this ColumnScope, so its children share the same 16dp side padding
            // and 12dp gaps as the title.
            content()
        }
    }
}
