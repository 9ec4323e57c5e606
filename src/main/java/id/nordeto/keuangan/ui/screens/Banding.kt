package id.nordeto.keuangan.ui.screens

import java.time.LocalDate

/** Rentang pembanding beserta keterangannya. */
data class Banding(val from: LocalDate, val to: LocalDate, val ket: String)
