package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.PermissionGroup
import id.nordeto.keuangan.data.RoleDetail

/**
 * Loaded roles together with the permission catalog.
 */
internal class RolesData(
    val roles: List<RoleDetail>,
    val catalog: List<PermissionGroup>,
)
