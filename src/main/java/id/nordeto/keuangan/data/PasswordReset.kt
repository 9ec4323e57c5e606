package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Permintaan kode atur-ulang kata sandi untuk [username]. */
@Serializable
data class PasswordResetRequest(val username: String)

/** Kode terkirim: nomor tujuan yang disamarkan dan masa berlaku kodenya. */
@Serializable
data class PasswordResetSent(
    @SerialName("masked_phone") val maskedPhone: String? = null,
    @SerialName("expires_in_seconds") val expiresInSeconds: Int = 0,
    val message: String? = null,
)

/** Kode dari [PasswordResetSent] beserta kata sandi baru. */
@Serializable
data class PasswordResetConfirm(
    val username: String,
    val code: String,
    val password: String,
)

/** Kata sandi sudah diatur ulang. */
@Serializable
data class PasswordResetDone(val message: String? = null)
