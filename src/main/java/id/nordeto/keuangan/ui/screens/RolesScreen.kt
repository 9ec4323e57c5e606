package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.RoleDetail
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.StatusPill
import id.nordeto.keuangan.ui.components.Tone
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.theme.Kp

/** Daftar peran; "Tambah" hanya untuk yang boleh membuat peran selama langganan berlaku. */
@Composable
fun RolesScreen(ctx: ScreenContext) {
    val loader = rememberLoader(refresh = ctx.version) { ctx.container.repository.call { loadRolesData(this) } }
    ScreenScaffold(
        title = "Peran & izin",
        ctx = ctx,
        actions = {
            if (ctx.canWrite("roles.create")) {
                KpButton(
                    onClick = { ctx.openForm(FormRequest.EditRole(null)) },
                    modifier = Modifier.padding(end = 8.dp),
                    small = true,
                ) { Text("Tambah") }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            AsyncContent(loader) { data ->
                RolesContent(data, data.catalog.sumOf { it.permissions.size }, ctx)
            }
        }
    }
}

/** Satu baris peran: nama, keterangan, jumlah pemegang dan cakupan izinnya dari [total]. */
@Composable
internal fun RoleRow(role: RoleDetail, total: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).heightIn(min = 64.dp).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            if (role.isProtected) Icons.Outlined.Lock else Icons.Outlined.VerifiedUser,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Kp.colors.ink,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(role.displayName, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
            role.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted, maxLines = 2)
            }
            val izin = if (role.isProtected) "semua izin" else "${role.permissions.size} dari $total izin"
            Text("${role.usersCount} anggota · $izin", style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
        }
        if (role.isProtected) StatusPill("Terlindungi", Tone.Neutral)
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = Kp.colors.muted)
    }
}
