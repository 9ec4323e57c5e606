package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** New family with its head of family; a null phone is left out of the body. */
@Serializable
data class RegisterRequest(
    @SerialName("organization_name") val organizationName: String,
    @SerialName("organization_type") val organizationType: String,
    val name: String,
    val username: String,
    val email: String,
    val phone: String? = null,
    val password: String,
    @SerialName("password_confirmation") val passwordConfirmation: String,
    @SerialName("accepted_terms") val acceptedTerms: Boolean,
    @SerialName("device_name") val deviceName: String,
)
