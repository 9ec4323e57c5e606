package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** A role that can be given to a member; [permissions] lets the form offer only what the editor holds. */
@Serializable
data class RoleOption(
    val name: String,
    val label: String = name,
    val description: String? = null,
    val permissions: List<String> = emptyList(),
)
