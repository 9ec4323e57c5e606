/*
 * Callable wrapper for the subscription screen's main button: invoking it in a column renders
 * OrgMainButton with the stored label, click handler and quiet flag.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import id.nordeto.keuangan.ui.forms.OrgMainButton

internal class SubscriptionBottomBar(
  private val ctaLabel: String,
  private val onClick: () -> Unit,
  private val ctaQuiet: Boolean
) {
  @Composable
  operator fun invoke(column: ColumnScope) {
    OrgMainButton(
      label = ctaLabel,
      onClick = onClick,
      quiet = ctaQuiet
    )
  }
}
