/*
 * Per-holder totals decoded with kotlinx.serialization: id and name are required, while
 * role_label, amount and count fall back to null or zero when absent.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HolderAmount(
    val id: Int,
    val name: String,
    @SerialName("role_label") val roleLabel: String? = null,
    val amount: Long = 0,
    val count: Int = 0,
)
