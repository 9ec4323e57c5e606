package id.nordeto.keuangan.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Keeps the scope but needs nothing from it, since pausing releases nothing.
 */
class RemindersScreenDeviceStatusOnPauseOrDispose(
    internal val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {

    // Nothing has to be released when the device status pauses or leaves the composition.
    override fun runPauseOrOnDisposeEffect() {
    }
}
