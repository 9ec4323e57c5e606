package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Budget

/** Anggaran yang ditampilkan, beserta anggaran sebelumnya bila ada. */
internal class BudgetView(val budget: Budget, val previous: Budget?)
