package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.PermissionGroup
import id.nordeto.keuangan.data.RoleDetail

/**
 * Internal, so the role form's other files can use it; the lists are held as passed in.
 */
internal class RoleFormData(
    val catalog: List<PermissionGroup>,
    val roles: List<RoleDetail>,
)
