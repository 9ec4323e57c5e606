/*
 * Serializable settings payload; name and kind must be non-null, with no defaults, unlike
 * Settings.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

@Serializable
data class SettingsPayload(val name: String, val kind: String, val address: String?)
