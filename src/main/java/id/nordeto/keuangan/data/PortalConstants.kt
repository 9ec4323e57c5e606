/*
 * Holds shared portal constants: a user-facing outage message, the product identifier, and
 * billing-cycle names.
 */
package id.nordeto.keuangan.data

internal const val PORTAL_DOWN = "Portal pembayaran sedang tidak bisa dihubungi. Coba lagi sebentar."

internal const val PORTAL_PRODUCT = "keuangan"

/** Konvensi portal: "bulanan"/"tahunan". */
internal const val CYCLE_MONTHLY = "bulanan"

internal const val CYCLE_YEARLY = "tahunan"
