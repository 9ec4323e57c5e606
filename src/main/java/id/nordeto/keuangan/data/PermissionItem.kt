/*
 * A serializable pair of a permission name and its description.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PermissionItem(val name: String, val description: String)
