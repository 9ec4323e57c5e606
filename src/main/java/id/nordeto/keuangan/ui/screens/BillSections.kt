package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Bill

/**
 * Tagihan dikelompokkan supaya yang **perlu dilihat** muncul dulu: yang
 * lewat lalu yang segera, baru yang jatuh kemudian, sisanya (lunas di
 * periode ini, dan yang dijeda).
 *
 * "Lunas" dihitung sebagai *dibayar di periode jatuh tempo ini*
 * ([paidThisPeriod]).
 */
internal class BillSections(bills: List<Bill>) {
    /**
     * Paused bills go only to nonaktif; every other section draws from this list.
     */
    private val active = bills.filter { it.isActive }

    val lewat = active.filter { it.next?.status == "overdue" }
        .sortedBy { it.next?.dueOn }
    val segera = active.filter { it.next?.status == "due" }
        .sortedBy { it.next?.dueOn }

    /** Dibayar untuk periode ini, yang terbaru dulu. */
    val lunas = active.filter { paidThisPeriod(it) }
        .sortedByDescending { it.lastPaid?.dueOn }

    /**
     * A bill paid this period stays only in lunas, even when its next due date is upcoming.
     */
    val nanti = active.filter { it.next?.status == "upcoming" && it !in lunas }
        .sortedBy { it.next?.dueOn }

    /** Dijeda, atau aktif tapi belum ada tanggal jatuh tempo. */
    val nonaktif = (
        bills.filter { !it.isActive } +
            active.filter { it.next == null && it !in lunas }
        ).sortedBy { it.name.lowercase() }
}
