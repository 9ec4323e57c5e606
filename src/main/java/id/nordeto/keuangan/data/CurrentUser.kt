package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Current-user snapshot: user fields + role_label + permissions[] + tenant.
 *
 * Optional fields carry defaults so that a payload missing them still decodes.
 */
@Serializable
data class CurrentUser(
    @SerialName("id") val id: Int,
    val username: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val role: String? = null,
    @SerialName("role_label") val roleLabel: String? = null,
    val permissions: List<String> = emptyList(),
    val tenant: Tenant = Tenant(),
) {
    /**
     * Exact, case-sensitive match; always false when the payload omitted permissions, since the
     * list then defaults to empty.
     */
    fun can(permission: String): Boolean = permissions.contains(permission)
    /**
     * True if at least one name matches; called with no arguments, returns false.
     */
    fun canAny(vararg wanted: String): Boolean = wanted.any { permissions.contains(it) }
}
