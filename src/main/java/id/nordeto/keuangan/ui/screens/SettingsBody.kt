package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import id.nordeto.keuangan.data.Settings
import id.nordeto.keuangan.ui.ScreenContext

/** The loaded settings; the edit action switches to editing mode. */
@Composable
private fun SettingsBody(settings: Settings, ctx: ScreenContext, editing: MutableState<Boolean>) {
    // The callback only sets the shared flag; whatever observes editing shows the form.
    SettingsContent(settings, ctx, { editing.value = true })
}
