/*
 * Holds one nullable Long amount, compared by identity, not value.
 */
package id.nordeto.keuangan.data

class SavingsChange(val amount: Long?)
