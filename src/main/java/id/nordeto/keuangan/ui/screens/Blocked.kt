package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.ui.Dest

/** Alasan terhalang, beserta tujuan untuk memperbaikinya. */
data class Blocked(val reason: String, val fix: Dest)
