package id.nordeto.keuangan.ui.forms

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import id.nordeto.keuangan.data.ApiFailure

/**
 * Per-field error state for a form; only the fields in [shown] get their own
 * message, the rest surface through [general].
 */
class FieldErrors(private val shown: Set<String>) {

    /**
     * Replaced with a new map, never mutated in place, so the state change is observed.
     */
    var fields by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Form-level message that is not tied to a shown field. */
    var general by mutableStateOf<String?>(null)
        private set

    /** The error for [field], or null when the field is not flagged right now. */
    fun of(field: String): String? = fields[field]

    fun clear() {
        fields = emptyMap()
        general = null
    }

    /** Hands [field] back to the user, dropping its error and the form-level one. */
    fun touch(field: String) {
        if (field in fields) fields = fields - field
        general = null
    }

    /** Rejected client-side: [field] becomes the only field in error. */
    fun reject(field: String, message: String) {
        fields = mapOf(field to message)
        general = null
    }

    /**
     * Maps a server failure onto the fields the form collects; anything it names
     * that has no field here lands in [general] instead of vanishing. When the
     * failure names no field at all, [general] gets the error's own message.
     */
    fun fromServer(error: Throwable) {
        // Any other throwable names no fields, so it falls through to its own message.
        val failure = error as? ApiFailure
        // Only each field's first message is kept; a field with an empty list still counts, with
        // an empty message.
        val server = failure?.fields.orEmpty().mapValues { it.value.firstOrNull().orEmpty() }
        fields = server.filterKeys { it in shown }
        // Null when every named field is shown; the error's own message is used only when the
        // server named no field.
        general = server.filterKeys { it !in shown }.values.firstOrNull()
            ?: if (server.isEmpty()) error.message ?: "Gagal menyimpan." else null
    }
}
