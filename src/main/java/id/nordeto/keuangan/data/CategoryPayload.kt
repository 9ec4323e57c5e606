package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Wadah data kategori yang diserialisasi.
@Serializable
data class CategoryPayload(
    val name: String,
    val kind: String,
    @SerialName("group_id") val groupId: Int?,
    @SerialName("is_active") val isActive: Boolean = true,
)
