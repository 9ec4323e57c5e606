/*
 * A role in full, with its permission names; only id, name and display name are required, and the
 * rest fall back to defaults when absent.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoleDetail(
    val id: Int,
    val name: String,
    @SerialName("display_name") val displayName: String,
    val description: String? = null,
    val permissions: List<String> = emptyList(),
    @SerialName("is_protected") val isProtected: Boolean = false,
    @SerialName("users_count") val usersCount: Int = 0,
)
