package id.nordeto.keuangan.ui.screens
