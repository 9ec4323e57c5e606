/*
 * Bundles permission items under a module name and display label for serialization.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class PermissionGroup(
    val module: String,
    val label: String,
    val permissions: List<PermissionItem> = emptyList()
)
