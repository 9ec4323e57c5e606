/*
 * Serializable result with a registered flag and a devices count that becomes 0 when the field is
 * absent.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceResult(val registered: Boolean, val devices: Int = 0)
