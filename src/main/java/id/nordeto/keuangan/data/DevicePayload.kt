/*
 * Serializable payload of a token, a platform that defaults to "android", and a nullable device
 * name under the serial key device_name.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicePayload(
    val token: String,
    val platform: String = "android",
    @SerialName("device_name") val deviceName: String?
)
