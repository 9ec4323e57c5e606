package id.nordeto.keuangan.ui

import java.text.NumberFormat
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/** Berhubung dengan selera orang Indonesia: ribuan bertitik, format Rp. */
private val indonesia = Locale.forLanguageTag("id-ID")
/**
 * Integer format: id-ID groups thousands with dots and shows no decimals.
 */
private val rupiahFormat: NumberFormat = NumberFormat.getIntegerInstance(indonesia)
private val besaranFormat: NumberFormat = NumberFormat.getNumberInstance(indonesia).apply {
    maximumFractionDigits = 2
}

private val tanggalPanjang: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", indonesia)
private val tanggalSedang: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy", indonesia)
private val tanggalPendek: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM", indonesia)
private val tanggalJam: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM, HH.mm", indonesia)

private val jamUsaha = ZoneId.of("Asia/Jakarta")

/** Rupiah bulat: tanpa dua angka nol. Contoh: Rp 1.240.000 */
fun rupiah(nilai: Long): String {
    // Uses the Unicode minus sign, not a hyphen: -1240000 gives "−Rp 1.240.000".
    val tanda = if (nilai < 0) "−" else ""
    return tanda + "Rp " + rupiahFormat.format(abs(nilai))
}

/** Rupiah bertanda: bertambah diberi plus, berkurang minus. */
fun rupiahHasil(nilai: Long): String =
    if (nilai > 0) "+${rupiah(nilai)}" else rupiah(nilai)

/** Dengan arah eksplisit (untuk kartu yang sudah tahu tandanya). */
fun rupiahBertanda(nilai: Long, arah: String): String = when (arah) {
    "in" -> "+${rupiah(nilai)}"
    "out" -> "−${rupiah(nilai)}"
    else -> rupiah(nilai)
}

/** Besaran ringkas: `12,4 juta`. Untuk kutipan dan judul besar. */
fun rupiahBesaran(nilai: Long): String {
    // The sign is dropped: -12_400_000 gives "12,4 juta".
    val n = abs(nilai)
    val satuan = listOf(
        1_000_000_000_000L to "triliun",
        1_000_000_000L to "miliar",
        1_000_000L to "juta",
        1_000L to "ribu",
    )
    for ((besar, nama) in satuan) {
        // Truncates to two decimals and never rounds up: 12_499_999 / 10_000 = 1249, which gives
        // "12,49 juta".
        if (n >= besar) return besaranFormat.format(n / (besar / 100) / 100.0) + " $nama"
    }
    // Below 1.000 the bare number is returned, without a unit or Rp.
    return rupiahFormat.format(n)
}

/** Tanggal polos (`"2026-07-09"`); hanya sepuluh karakter pertama yang dibaca. */
fun parseTanggal(iso: String?): LocalDate? = iso?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/** 2026-07-09 → "Kam, 9 Jul 2026". */
fun tanggalPanjang(iso: String?): String =
    parseTanggal(iso)?.format(tanggalPanjang) ?: "—"

/** 2026-07-09 → "9 Jul 2026". */
fun tanggal(iso: String?): String =
    parseTanggal(iso)?.format(tanggalSedang) ?: "—"

/** 2026-07-09 → "9 Jul". */
fun tanggalSingkat(iso: String?): String =
    parseTanggal(iso)?.format(tanggalPendek) ?: "—"

/**
 * Uses the device's default zone, while tanggalJam converts to Jakarta time.
 */
fun hariIni(): LocalDate = LocalDate.now()

/** Instan lengkap dengan zona, ditampilkan dalam jam Jakarta. */
fun tanggalJam(iso: String?): String =
    if (iso == null) {
        "—"
    } else {
        // The input must carry an offset; anything unparseable shows "—".
        runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(jamUsaha).format(tanggalJam) }.getOrDefault("—")
    }

/** Juli 2026. */
fun namaBulan(bulan: YearMonth): String =
    bulan.month.getDisplayName(TextStyle.FULL, indonesia).replaceFirstChar { it.uppercase() } + " ${bulan.year}"

/** `(from, to)` dalam ISO. Bulan ini tidak boleh melewati hari ini. */
fun rentangBulan(bulan: YearMonth): Pair<String, String> {
    val awal = bulan.atDay(1)
    val akhir = bulan.atEndOfMonth()
    // For the current month the end is cut to today: July 2026 viewed on 9 July gives 2026-07-01
    // to 2026-07-09.
    return awal.toString() to (if (akhir.isAfter(hariIni())) hariIni() else akhir).toString()
}

/** "2 hari lagi" / "hari ini" / "lewat 3 hari". Untuk tagihan dan rencana. */
fun teksJatuhTempo(iso: String?): String {
    val tanggal = parseTanggal(iso) ?: return ""
    // Counts whole calendar days; the result is negative once the date has passed.
    val hari = ChronoUnit.DAYS.between(hariIni(), tanggal)
    return when {
        hari < 0 -> "lewat ${-hari} hari"
        hari == 0L -> "hari ini"
        else -> "$hari hari lagi"
    }
}

/** Inisial untuk avatar lingkaran: "Ayah" → "A", "Ibu Sari" → "IS". */
fun inisial(nama: String): String {
    // Splits on single spaces and keeps at most two words: "ibu sari ayu" gives "IS".
    val kata = nama.split(" ").filter { it.isNotBlank() }.take(2)
    val huruf = kata.joinToString("") { it.first().uppercase() }
    // An empty or all-blank name yields "?".
    return huruf.ifEmpty { "?" }
}

/** 0,412 → "41,2%". */
fun persen(pecahan: Double): String {
    val format = NumberFormat.getNumberInstance(indonesia).apply { maximumFractionDigits = 1 }
    return "${format.format(pecahan * 100)}%"
}
