/*
 * Draws a round done/not-done control for a titled item. A 44dp tappable outer circle reports taps
 * through onToggle and wraps a 28dp inner circle whose fill, border and check mark follow done.
 * The caller owns the state: this code only reads done and asks for a flip.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.theme.Kp

// Circular checkbox that marks a calendar item as done.
@Composable
internal fun DoneToggle(done: Boolean, title: String, onToggle: () -> Unit) {
    // Toggleable ignores the new value it is given and just calls onToggle, so the caller must
    // invert done itself.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .toggleable(
                value = done,
                role = Role.Checkbox,
                onValueChange = { onToggle() }
            )
            .semantics(mergeDescendants = false) {
                // The label names the action a tap performs, not the current state, and includes
                // the title.
                contentDescription = if (done) "Batalkan tanda selesai: $title" else "Tandai selesai: $title"
            },
        contentAlignment = Alignment.Center
    ) {
        val borderColor = if (done) Kp.colors.good else Kp.colors.ink
        // When done, fill and border share one color, so the ring reads as a solid disc.
        val bgColor = if (done) Kp.colors.good else Color.Transparent
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(bgColor)
                .border(2.dp, borderColor, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (done) {
                // The icon has no description because the outer label already covers it.
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Kp.colors.surface
                )
            }
        }
    }
}
