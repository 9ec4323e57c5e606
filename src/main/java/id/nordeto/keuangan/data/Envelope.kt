package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** The `{ "data": ... }` wrapper around every response but logout and the transaction list. */
@Serializable
data class Envelope<T>(val data: T)
