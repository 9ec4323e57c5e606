package id.nordeto.keuangan.ui.screens

/** Data untuk lembar telusur — baik per kategori maupun per pemegang. */
internal data class Telusur(
    val judul: String,
    val sub: String,
    val arah: String,
    val kategoriId: Int? = null,
    val pemegangId: Int? = null,
    val jumlah: Long,
    val transaksi: Int,
    val total: Long,
    val periode: Periode,
)
