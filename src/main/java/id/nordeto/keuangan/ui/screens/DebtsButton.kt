/*
 * Draws a button labelled "Hutang & Cicilan" that asks the screen context to navigate to
 * Dest.Debts when clicked.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.KpButton

/**
 * The caller's modifier m goes on the button itself, so the caller sets its size and placement.
 */
@Composable
private fun DebtsButton(ctx: ScreenContext, m: Modifier) {
    KpButton(onClick = { ctx.navigate(Dest.Debts) }, modifier = m) {
        Text("Hutang & Cicilan")
    }
}
