/*
 * Holds a group record serialized with kotlinx.serialization, mapping the snake_case JSON keys to
 * properties.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If a key is absent, decoding uses the defaults: active, no color or description, and zero
 * categories.
 */
@Serializable
data class Group(
    val id: Int,
    val name: String,
    val color: Int? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    val description: String? = null,
    @SerialName("categories_count") val categoriesCount: Int = 0
)
