/*
 * Serializable plan record whose price(cycle) returns priceYearly only when cycle equals
 * CYCLE_YEARLY, and priceMonthly for any other cycle string.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON objects missing optional keys still decode, getting zero prices, empty limits and features,
 * and a null audience.
 */
@Serializable
data class PortalPlan(
    val code: String,
    val name: String,
    val audience: String? = null,
    @SerialName("price_monthly") val priceMonthly: Long = 0,
    @SerialName("price_yearly") val priceYearly: Long = 0,
    val limits: Map<String, Int?> = emptyMap(),
    val features: List<String> = emptyList(),
) {
    /** Harga tahunan untuk siklus "tahunan", selain itu harga bulanan. */
    fun price(cycle: String): Long = if (cycle == CYCLE_YEARLY) priceYearly else priceMonthly
}
