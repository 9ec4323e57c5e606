package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** The range a summary covers, `yyyy-MM-dd` both ends. */
@Serializable
data class Period(val from: String, val to: String)
