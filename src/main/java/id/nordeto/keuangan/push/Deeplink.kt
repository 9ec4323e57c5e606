package id.nordeto.keuangan.push

/**
 * An item a notification points at: [type] is the calendar item kind ("agenda", "bill", "debt"),
 * [date] the occurrence it was about, when known.
 */
data class Deeplink(val type: String, val id: Int, val date: String?)
