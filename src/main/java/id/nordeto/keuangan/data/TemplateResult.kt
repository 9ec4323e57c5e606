/*
 * Holds added group and category counts under snake_case serial names; absent keys decode as zero.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TemplateResult(
    @SerialName("groups_added") val groupsAdded: Int = 0,
    @SerialName("categories_added") val categoriesAdded: Int = 0,
)
