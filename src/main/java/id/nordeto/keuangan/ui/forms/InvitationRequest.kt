/*
 * Carries an invitation's email and role as a value that kotlinx.serialization can encode.
 */
package id.nordeto.keuangan.ui.forms

import kotlinx.serialization.Serializable

@Serializable
internal data class InvitationRequest(val email: String, val role: String)
