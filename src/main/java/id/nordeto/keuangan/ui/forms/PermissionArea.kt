/*
 * Groups permission modules under one display label.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.PermissionGroup

internal class PermissionArea(
    val label: String,
    val modules: List<PermissionGroup>,
) {
    /**
     * Recomputed on every read; flattens each group's permission names in module order.
     */
    val names: List<String> get() = modules.flatMap { group -> group.permissions.map { it.name } }
}
