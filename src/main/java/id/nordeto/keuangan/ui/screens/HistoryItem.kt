package id.nordeto.keuangan.ui.screens

import java.time.LocalDate

/** Satu baris riwayat yang sudah dipetakan ke tampilan. [onOpen] null = baris tidak bisa dibuka. */
internal class HistoryItem(
    val number: String,
    val amount: Long,
    val line: String,
    val status: InvoiceStatus,
    val date: LocalDate?,
    val onOpen: (() -> Unit)?,
)
