/*
 * Decodes one selectable user from JSON; missing role fields become null and managesCash becomes
 * false.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserOption(
    val id: Int,
    val name: String,
    val role: String? = null,
    @SerialName("role_label") val roleLabel: String? = null,
    @SerialName("manages_cash") val managesCash: Boolean = false,
)
