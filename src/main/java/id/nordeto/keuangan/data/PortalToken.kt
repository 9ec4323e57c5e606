package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/**
 * File-private; decoding fails when the JSON lacks a "token" field.
 */
@Serializable private data class PortalToken(val token: String)
