package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.ui.hariIni
import id.nordeto.keuangan.ui.namaBulan

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Rentang tanggal riwayat transaksi.
 *
 *  * "bulan" — satu bulan penuh; bisa ditelusuri bulan ke bulan.
 *  * "tiga"  — tiga bulan penuh, lurus sebagai rentang tanggal.
 *  * "tahun" — satu tahun penuh.
 *  * "sendiri" — rentang tanggal bebas.
 */
data class Periode(val jenis: String, val from: LocalDate, val to: LocalDate) {

    /** Bulan yang dicakupnya, hanya untuk jenis "bulan". */
    val bulan: YearMonth? get() = if (jenis == "bulan") YearMonth.from(from) else null

    /**
     * True only if the next period starts no later than today. Moving forward from the current
     * month gives false, because the next month starts after today.
     */
    val bolehMaju: Boolean get() = !geser(1).from.isAfter(hariIni())

    /**
     * True exactly when the end date lies after today, so akhir has been clipped to today.
     */
    val berjalan: Boolean get() = akhir != to

    /** Judul singkat periode. */
    val label: String get() = when (jenis) {
        "bulan" -> namaBulan(YearMonth.from(from))
        "tiga" -> {
            val awal = YearMonth.from(from)
            val akhir = YearMonth.from(to)
            if (awal.year == akhir.year) {
                "${awal.bulanPendek()} – ${akhir.bulanPendek()} ${akhir.year}"
            } else {
                "${awal.bulanPendek()} ${awal.year} – ${akhir.bulanPendek()} ${akhir.year}"
            }
        }
        "tahun" -> "Tahun ${from.year}"
        else -> rentang(from, to)
    }

    /** Rentang tanggal yang dibaca orang, sampai batas akhir. */
    val teks: String get() = rentang(from, akhir)

    /** Batas akhir yang dipakai: tidak melewati hari ini. */
    val akhir: LocalDate get() = if (to.isAfter(hariIni())) hariIni() else to

    /** Ringkasan teks yang bisa dibaca lagi lewat baca(). */
    fun simpan(): String = "$jenis|$from|$to"

    /** Bulan terakhir dan jumlah bulan yang dicakup (1–36). */
    fun arus(pilihan: Int): Pair<YearMonth, Int> =
        if (jenis == "bulan") YearMonth.from(from) to pilihan
        else {
            val awal = YearMonth.from(from)
            val akhirBulan = YearMonth.from(akhir)
            // Counts months inclusively: January to March is 2 + 1 = 3. It uses akhir, so a
            // running period counts only up to the current month, and the result is clamped to
            // 1–36.
            val jumlah = (ChronoUnit.MONTHS.between(awal, akhirBulan).toInt() + 1).coerceIn(1, 36)
            akhirBulan to jumlah
        }

    /** Geser sejauh lebar periode yang sama. */
    fun geser(arah: Int): Periode = when (jenis) {
        "bulan" -> Periode.bulanan(YearMonth.from(from).plusMonths(arah.toLong()))
        "tiga" -> {
            // Always snaps to whole calendar months, even if from is mid-month.
            val awal = YearMonth.from(from).plusMonths(3L * arah)
            Periode("tiga", awal.atDay(1), awal.plusMonths(2).atEndOfMonth())
        }
        "tahun" -> Periode.tahunan(from.year + arah)
        else -> {
            // Width counts both ends: the 1st to the 10th is 10 days. Shifting by that width makes
            // the next range start on the 11th, with no overlap or gap.
            val hari = ChronoUnit.DAYS.between(from, to) + 1
            Periode("sendiri", from.plusDays(hari * arah), to.plusDays(hari * arah))
        }
    }

    /** Periode pembanding sebelumnya menurut jenis periode; periode yang masih
     *  berjalan dipotong pada tanggal yang sama. */
    fun pembanding(): Banding? {
        val mundur = when (jenis) {
            "bulan" -> 1L
            "tiga" -> 3L
            "tahun" -> 12L
            else -> return null
        }
        val dari = from.minusMonths(mundur)
        // Here a running period is cut at the same day of the month. For a month-end today,
        // minusMonths clamps to the last valid day, so 31 March gives 28 or 29 February.
        val sampai = if (berjalan) akhir.minusMonths(mundur)
        else YearMonth.from(to).minusMonths(mundur).atEndOfMonth()

        val ket = when {
            jenis == "bulan" -> if (berjalan) "Rentang tanggal yang sama bulan lalu"
            else "Bulan penuh dengan bulan penuh"
            jenis == "tiga" -> if (berjalan) "Rentang tanggal yang sama, 3 bulan sebelumnya"
            else "3 bulan penuh dengan 3 bulan penuh"
            else -> if (berjalan) "Rentang tanggal yang sama tahun lalu"
            else "Tahun penuh dengan tahun penuh"
        }
        return Banding(dari, sampai, ket)
    }

    companion object {
        fun bulanan(bulan: YearMonth): Periode =
            Periode("bulan", bulan.atDay(1), bulan.atEndOfMonth())

        fun tahunan(tahun: Int): Periode =
            Periode("tahun", LocalDate.of(tahun, 1, 1), LocalDate.of(tahun, 12, 31))

        /** Tiga bulan terakhir, termasuk bulan ini. */
        fun tigaBulan(): Periode {
            val kini = YearMonth.now()
            return Periode("tiga", kini.minusMonths(2).atDay(1), kini.atEndOfMonth())
        }

        /** Pulihkan dari ringkasan; gagal baca → bulan ini. */
        fun baca(teks: String): Periode = runCatching {
            // A missing field or bad date throws and falls back to the current month. jenis is
            // taken as written, without checking it.
            val a = teks.split('|')
            Periode(a[0], LocalDate.parse(a[1]), LocalDate.parse(a[2]))
        }.getOrElse { bulanan(YearMonth.now()) }
    }
}
