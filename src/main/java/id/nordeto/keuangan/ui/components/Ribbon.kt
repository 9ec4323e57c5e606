/*
 * Banner at a RibbonLevel; nullable fields have no defaults and must be passed explicitly.
 */
package id.nordeto.keuangan.ui.components

data class Ribbon(
    val level: RibbonLevel,
    val title: String,
    val text: String?,
    val action: String?,
    val onAction: (() -> Unit)?,
)
