package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** Structured error body from the backend, including validation errors. */
@Serializable
data class ApiErrorBody(
    val message: String? = null,
    val errors: Map<String, List<String>>? = null,
    val code: String? = null,
)
