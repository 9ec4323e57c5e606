/*
 * Holds every argument of one subscription-section call so it can be rerun. Invoking it with a
 * composer and force value passes all held arguments, followed by those two, to
 * recomposeSubscriptionSection.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composer

/**
 * Implements Function2, so an instance fits wherever a (Composer?, Int?) -> Unit callback is
 * expected. The two changed values are fixed at construction and are sent the same on every rerun.
 */
internal class SubscriptionSectionRestart(
  private val title: String,
  private val subtitle: String,
  private val price: Long,
  private val caption: String,
  private val label: String,
  private val items: List<Invoice>,
  private val status: String,
  private val canManage: Boolean,
  private val blocked: Blocked?,
  private val validUntil: Pair<String, String>?,
  private val onClick: () -> Unit,
  private val onSelect: (Invoice) -> Unit,
  private val changed: Int,
  private val changed1: Int
) : Function2<Composer?, Int?, Unit> {
  // Restarts the captured composable call during recomposition.
  override fun invoke(composer: Composer?, force: Int?) {
    recomposeSubscriptionSection(title, subtitle, price, caption, label, items, status, canManage, blocked, validUntil, onClick, onSelect, changed, changed1, composer, force)
  }
}
