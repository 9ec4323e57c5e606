package id.nordeto.keuangan.ui.forms

import androidx.compose.material3.SelectableDates
import id.nordeto.keuangan.ui.components.toLocalDate

import java.time.LocalDate

/**
 * Disables every date after [max] in the date picker so a later date can't be tapped.
 */
class MaxDateSelectable(private val max: LocalDate) : SelectableDates {
    /**
     * A day equal to max stays selectable. Only days strictly after it are disabled.
     */
    override fun isSelectableDate(utcTimeMillis: Long): Boolean =
        !utcTimeMillis.toLocalDate().isAfter(max)

    /**
     * The year list runs up to and including max's year.
     */
    override fun isSelectableYear(year: Int): Boolean = year <= max.year
}
