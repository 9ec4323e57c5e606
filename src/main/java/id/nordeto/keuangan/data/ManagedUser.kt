package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A family member as the member admin sees it; id, name and username are required.
 */
@Serializable
data class ManagedUser(
    val id: Int,
    val name: String,
    val username: String,
    val email: String? = null,
    val phone: String? = null,
    val role: String? = null,
    @SerialName("role_label") val roleLabel: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("last_login_at") val lastLoginAt: String? = null,
    @SerialName("accounts_count") val accountsCount: Int = 0,
    @SerialName("transactions_count") val transactionsCount: Int = 0,
)
