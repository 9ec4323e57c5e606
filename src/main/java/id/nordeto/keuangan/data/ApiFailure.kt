package id.nordeto.keuangan.data

/** Typed API error so the UI can show messages/field errors + retry states. */
class ApiFailure(
    message: String,
    val status: Int = 0,
    val fields: Map<String, List<String>> = emptyMap(),
    /** The backend's `code` when it sent a structured body, so callers can
     *  branch on a contract string instead of matching the [message]. */
    val code: String? = null,
) : Exception(message)
