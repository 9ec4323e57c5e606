package id.nordeto.keuangan.ui.screens

/** Rute halaman portal. */
internal object Halaman {
    /** Ganti paket portal. */
    const val PORTAL_PLANS = "portal-plans"

    /** Riwayat tagihan. */
    const val HISTORY = "history"

    /** Rincian satu tagihan langganan. */
    const val INVOICE = "invoice"

    /** Daftar paket. */
    const val PLANS = "plans"

    /** Rute pembayaran satu tagihan, beserta dari mana pembayaran dimulai. */
    fun portalPay(tagihanId: Int, start: PayStart) = "portal-pay:$tagihanId:${start.name}"
}
