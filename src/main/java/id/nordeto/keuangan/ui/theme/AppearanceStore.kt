/*
 * Holds the user's appearance choice as a StateFlow that is seeded once from the "tampilan"
 * preferences at construction. Each setter copies the current value with one field changed, then
 * hands it to save, which publishes it before persisting both keys.
 */
package id.nordeto.keuangan.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Menyimpan pilihan tampilan (tema id + pola warna) di SharedPreferences. */
class AppearanceStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("tampilan", Context.MODE_PRIVATE)

    /**
     * An unknown stored mode name makes valueOf throw. runCatching then falls back to System, so a
     * bad value never breaks startup.
     */
    private val _state = MutableStateFlow(
        Appearance(
            themeId = prefs.getString("tema", DEFAULT_THEME) ?: DEFAULT_THEME,
            mode = runCatching { ColorMode.valueOf(prefs.getString("mode", ColorMode.System.name)!!) }
                .getOrDefault(ColorMode.System),
        )
    )
    val state: StateFlow<Appearance> = _state.asStateFlow()

    fun setTheme(id: String) = save(_state.value.copy(themeId = id))
    fun setMode(mode: ColorMode) = save(_state.value.copy(mode = mode))

    private fun save(value: Appearance) {
        _state.value = value
        // apply() writes in the background, so collectors already see the new value before the
        // disk write ends.
        prefs.edit().putString("tema", value.themeId).putString("mode", value.mode.name).apply()
    }
}
