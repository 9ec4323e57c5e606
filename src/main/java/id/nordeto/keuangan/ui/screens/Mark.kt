/*
 * Defines five status badges, each with a label that matches its constant name exactly.
 */
package id.nordeto.keuangan.ui.screens

/** Lencana status. */
internal enum class Mark(val label: String) {
    Lewat("Lewat"), Selesai("Selesai"), Agenda("Agenda"), Tagihan("Tagihan"), Cicilan("Cicilan"),
}
