package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction

import kotlinx.coroutines.flow.FlowCollector

internal class RemindersScreenPickerFieldCollector(
    val onClick: () -> Unit,
) : FlowCollector<Interaction> {

    // A released press on the read-only field opens the picker.
    override suspend fun emit(value: Interaction) {
        // Press and Cancel are ignored, so a press that is cancelled opens nothing.
        if (value is PressInteraction.Release) {
            onClick()
        }
    }
}
