/*
 * Renders a profile section that first lists what the user can do, then either a tappable row for
 * viewing the role's permissions or a muted note, chosen by canSeeRoles. The opening state is
 * passed in from the caller and handed to openRole together with scope, ctx and user. The row's
 * label reads that same state, showing a loading text while opening.value is true.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.forms.OrgCheckLine
import id.nordeto.keuangan.ui.theme.Kp

import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.ProfileOrgLineContent(
    user: CurrentUser,
    canSeeRoles: Boolean,
    roleLabel: String,
    scope: CoroutineScope,
    ctx: ScreenContext,
    opening: MutableState<Boolean>,
) {
    // Draws one check line for each entry returned by bisaDilakukan for this user; an empty result
    // draws nothing here.
    bisaDilakukan(user).forEach { OrgCheckLine(it) }
    if (canSeeRoles) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clickable(onClickLabel = "Lihat izin peran $roleLabel") {
                    // Passes openRole the same opening state that drives the label text below.
                    openRole(scope, opening, ctx, user)
                },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the text the remaining width, pushing the arrow icon to the row's
            // end.
            Text(
                text = if (opening.value) "Membuka…" else "Lihat izin peran $roleLabel",
                style = MaterialTheme.typography.labelLarge,
                color = Kp.colors.accent,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Kp.colors.accent,
            )
        }
    } else {
        // Without role access, a muted explanation is shown in place of the clickable row.
        Text(
            text = "Isi peran $roleLabel diatur Kepala keluarga di Peran & izin.",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
    }
}
