/*
 * Shows a full-width button that reopens the given project through context.act on the caller's
 * coroutine scope, with a centred muted hint under it. The success message names the project.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.ui.act
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.theme.Kp

import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver means this must be called inside a Column. The caller owns the scope
 * that the reopen call runs in.
 */
@Composable
internal fun ColumnScope.ProjectDetailReopenSection(context: ScreenContext, scope: CoroutineScope, project: Project) {
    // act gets a message and a block that calls reopenProject with the project's id. The message
    // puts the name in front of the text, so a project named "Renovasi" gives "Renovasi dibuka
    // lagi.". heightIn sets a 56 dp minimum height, not a fixed one.
    KpOutlinedButton({ context.act(scope, "${project.name} dibuka lagi.") { reopenProject(project.id) } }, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("Buka Lagi") }
    // The hint is fixed text and does not depend on the project's state.
    Text("Dompetnya aktif lagi supaya bisa dicatat.", modifier = Modifier.fillMaxWidth(), color = Kp.colors.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
}
