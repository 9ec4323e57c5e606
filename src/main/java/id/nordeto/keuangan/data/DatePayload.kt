package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Request body carrying a single required `date` string.
 */
@Serializable
data class DatePayload(val date: String)
