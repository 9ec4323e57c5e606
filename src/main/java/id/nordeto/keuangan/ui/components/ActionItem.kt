package id.nordeto.keuangan.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A row-level action. [write] marks actions that modify data; [danger] marks
 * destructive ones.
 */
data class ActionItem(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val write: Boolean = true,
    val onClick: () -> Unit,
)
