/*
 * Defines the five invoice states shown on screen, each with the label text that is displayed for
 * it.
 */
package id.nordeto.keuangan.ui.screens

/** Status tagihan di tampilan. */
enum class InvoiceStatus(val label: String) {
    Waiting("Menunggu pembayaran"),
    Checking("Sedang diperiksa"),
    Paid("Lunas"),
    Overdue("Lewat jatuh tempo"),
    Cancelled("Dibatalkan"),
}
