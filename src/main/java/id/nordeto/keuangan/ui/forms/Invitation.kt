package id.nordeto.keuangan.ui.forms

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sebuah undangan. `role` = kode peran, `role_label` = label tampil.
 */
@Serializable
data class Invitation(
    val id: Int,
    val email: String,
    val role: String = "",
    @SerialName("role_label") val roleLabel: String? = null,
    val status: String = "pending",
    @SerialName("invited_by") val invitedBy: String? = null,
    @SerialName("sent_at") val sentAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
