/*
 * Holds one debt record decoded from JSON with kotlinx.serialization, with SerialName mapping
 * snake_case keys to the properties. Optional fields default to null, zero or an empty list, so
 * payloads missing them still decode. Id, kind, mode, counterparty, total, startedOn and status
 * have no default, so decoding fails when any of them is absent.
 */
package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Utang/piutang. `schedule` = konfig angsuran, `installment_list` = jadwal rinci.
 */
@Serializable
data class Debt(
    val id: Int,
    val kind: String,
    val mode: String,
    val counterparty: String,
    val note: String? = null,
    val total: Long,
    val principal: Long? = null,
    @SerialName("interest_total") val interestTotal: Long = 0,
    @SerialName("category_id") val categoryId: Int? = null,
    val category: String? = null,
    @SerialName("started_on") val startedOn: String,
    val disbursement: Disbursement? = null,
    val schedule: DebtSchedule? = null,
    @SerialName("due_on") val dueOn: String? = null,
    val paid: Long = 0,
    @SerialName("principal_paid") val principalPaid: Long = 0,
    @SerialName("interest_paid") val interestPaid: Long = 0,
    val remaining: Long = 0,
    @SerialName("written_off") val writtenOff: Long = 0,
    val status: String,
    @SerialName("next_due") val nextDue: NextDue? = null,
    @SerialName("payments_count") val paymentsCount: Int = 0,
    @SerialName("installment_list") val installmentList: List<Installment> = emptyList(),
    val payments: List<DebtPayment> = emptyList(),
) {
    /**
     * Computed from kind and not serialized. It is true only for the exact string "payable", so
     * any other value or casing reads as false.
     */
    val payable: Boolean get() = kind == "payable"
}
