package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pembukuan (tenant). */
@Serializable
data class Tenant(
    val id: String = "",
    val name: String = "",
    @SerialName("read_only") val readOnly: Boolean = false,
)
