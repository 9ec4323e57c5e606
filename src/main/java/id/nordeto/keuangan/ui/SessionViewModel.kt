package id.nordeto.keuangan.ui

/**
 * User-facing Indonesian text for a session that has ended.
 */
const val SESSION_ENDED = "Sesi Anda sudah berakhir. Silakan masuk lagi."
