/*
 * Describes one plan as serializable data for kotlinx.serialization.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "for" fills audience, and absent users or accounts stay null.
 */
@Serializable
data class Plan(
    val code: String,
    val label: String,
    val price: Long = 0L,
    val users: Int? = null,
    val accounts: Int? = null,
    @SerialName("for") val audience: String = "",
    val features: List<String> = emptyList(),
)
