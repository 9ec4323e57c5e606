/*
 * Holds one holder's received and spent totals and transfer count, read from snake_case JSON keys.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing role_label, received, transfers or spent keys decode as null or zero.
 */
@Serializable
data class Distribution(
    @SerialName("holder_id") val holderId: Int,
    val holder: String,
    @SerialName("role_label") val roleLabel: String? = null,
    val received: Long = 0,
    val transfers: Int = 0,
    val spent: Long = 0
)
