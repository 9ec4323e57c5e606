/*
 * Builds the next-period arrow as a reusable composable object for PeriodeStepper.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import id.nordeto.keuangan.ui.theme.Kp

/** Panah "bulan berikutnya" di [PeriodeStepper] — warnanya redup bila
 *  [nextEnabled] bernilai false. */
internal
class PeriodeStepperNextIcon(
  private val nextLabel: String,
  private val nextEnabled: Boolean,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The auto-mirrored icon flips in right-to-left layouts, and nextLabel doubles as the
    // accessibility description; this composable has no click handling, only the tint follows
    // nextEnabled.
    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = nextLabel,
      tint = if (nextEnabled) Kp.colors.ink else Kp.colors.lineStrong)
  }
}
