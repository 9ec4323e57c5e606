package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** Kode paket portal beserta produk tempat kode itu berlaku; kedua field wajib ada. */
@Serializable
data class PortalCode(val code: String, val product: String)
