/*
 * Shows the role list under a short explanatory note, in a scrollable column capped at 720dp wide.
 * Each row opens that role's edit form through the screen context, and the same total is passed to
 * every row.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.EmptyState
import id.nordeto.keuangan.ui.theme.Kp

// Daftar peran; tiap baris membuka formulir ubah peran.
@Composable
internal fun RolesContent(loaded: RolesData, total: Int, ctx: ScreenContext) {
    val roles = loaded.roles
    // widthIn comes before fillMaxSize so the column fills small screens but stops at 720dp on
    // wide ones.
    Column(Modifier.widthIn(max = 720.dp).fillMaxSize().verticalScroll(rememberScrollState())
        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Peran menentukan menu yang tampil dan tindakan yang boleh dilakukan. Tiap anggota keluarga memegang satu peran.",
            color = Kp.colors.muted, style = MaterialTheme.typography.bodySmall)
        // The empty state appears only when there are no roles; the inner column below then draws
        // nothing.
        if (roles.isEmpty()) EmptyState(Icons.Outlined.Lock, "Belum ada peran")
        Column {
            roles.forEachIndexed { i, r ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                RoleRow(r, total) { ctx.openForm(FormRequest.EditRole(r)) }
            }
        }
    }
}
