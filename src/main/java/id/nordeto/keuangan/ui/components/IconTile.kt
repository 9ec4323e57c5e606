package id.nordeto.keuangan.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A tappable tile: an icon with a label. The optional [badge] shows a count, [dot] a plain marker.
 */
data class IconTile(
    val label: String,
    val icon: ImageVector,
    val badge: Int? = null,
    val dot: Boolean = false,
    val onClick: () -> Unit,
)
