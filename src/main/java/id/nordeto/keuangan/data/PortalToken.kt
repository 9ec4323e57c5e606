package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * Read only by PortalClient; decoding fails when the JSON lacks a "token" field.
 */
@Serializable internal data class PortalToken(val token: String)
