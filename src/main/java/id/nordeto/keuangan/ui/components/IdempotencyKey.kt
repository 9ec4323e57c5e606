package id.nordeto.keuangan.ui.components

import java.util.UUID

/**
 * Client-owned idempotency key for a write. Holds a random UUID; [renew] replaces it with a fresh one.
 */
class IdempotencyKey {
    /**
     * A retried write reuses this value until renew is called.
     */
    var value: String = UUID.randomUUID().toString()
        private set

    fun renew() {
        value = UUID.randomUUID().toString()
    }
}
