package id.nordeto.keuangan.data

/**
 * Contract strings compared against ApiErrorBody.code; must match the backend exactly.
 */
object ApiCode {
    /** 403: the ledger is read-only. */
    const val SUBSCRIPTION_READ_ONLY = "SUBSCRIPTION_READ_ONLY"

    const val TENANT_SUSPENDED = "TENANT_SUSPENDED"
}
