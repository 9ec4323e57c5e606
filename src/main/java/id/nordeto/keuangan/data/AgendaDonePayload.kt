/*
 * Serializable pair of an agenda date, keyed as occurs_on, and a done flag.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AgendaDonePayload(@SerialName("occurs_on") val occursOn: String, val done: Boolean)
