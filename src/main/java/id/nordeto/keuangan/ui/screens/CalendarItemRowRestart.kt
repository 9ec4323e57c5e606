/*
 * Holds every argument of a calendar item row, so the row can be drawn again later through a plain
 * (Composer, Int) function.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composer
import id.nordeto.keuangan.data.CalendarItem

// Recomposes a calendar item row with the arguments it was first called with.
internal class CalendarItemRowRestart(
    private val item: CalendarItem,
    private val canEdit: Boolean,
    private val isDone: Boolean,
    private val isToday: Boolean,
    private val onEdit: () -> Unit,
    private val onDelete: () -> Unit,
    private val onToggle: () -> Unit,
    private val changed: Int
) : (Composer, Int) -> Unit {
    /**
     * Only the composer and force value come from the caller; every row input, including changed,
     * is the stored one.
     */
    override fun invoke(composer: Composer, force: Int) {
        calendarItemRow(
            item,
            canEdit,
            isDone,
            isToday,
            onEdit,
            onDelete,
            onToggle,
            changed,
            composer,
            force
        )
    }
}
