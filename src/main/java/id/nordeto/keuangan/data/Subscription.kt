package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Status langganan beserta daftar paket dan pilihan bulan.
 * Semua field punya nilai default, jadi field yang tidak dikirim server tetap terdecode.
 */
@Serializable
data class Subscription(
    val plan: String = "",
    @SerialName("plan_label") val planLabel: String = "",
    val status: String = "active",
    @SerialName("is_trial") val isTrial: Boolean = false,
    @SerialName("ends_on") val endsOn: String? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    val expiring: Boolean = false,
    @SerialName("grace_days") val graceDays: Int = 0,
    @SerialName("read_only") val readOnly: Boolean = false,
    @SerialName("portal_managed") val portalManaged: Boolean = false,
    val limits: PlanLimit = PlanLimit(),
    val usage: PlanUsage = PlanUsage(),
    @SerialName("pending_invoice") val pendingInvoice: SubscriptionInvoice? = null,
    val plans: List<id.nordeto.keuangan.data.Plan> = emptyList(),
    val months: List<MonthOption> = emptyList(),
    val bank: BillingBank = BillingBank(),
)
