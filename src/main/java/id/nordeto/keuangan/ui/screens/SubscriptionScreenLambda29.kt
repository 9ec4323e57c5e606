package id.nordeto.keuangan.ui.screens

import androidx.compose.runtime.Composer

/**
 * Each captured value is forwarded by position, so this field order and the argument list below
 * must stay in step with recomposeSubscriptionSection.
 */
internal class SubscriptionScreenLambda29(
  private val title: String,
  private val subtitle: String,
  private val id: Long,
  private val caption: String,
  private val label: String,
  private val items: List<Invoice>,
  private val status: String,
  private val flag: Boolean,
  private val blocked: Blocked?,
  private val pair: Pair<String, String>?,
  private val onClick: () -> Unit,
  private val onSelect: (Invoice) -> Unit,
  private val changed: Int,
  private val changed1: Int
) : Function2<Composer?, Int?, Unit> {
  // Restarts the captured composable call during recomposition.
  override fun invoke(p1: Composer?, p2: Int?) {
    recomposeSubscriptionSection(title, subtitle, id, caption, label, items, status, flag, blocked, pair, onClick, onSelect, changed, changed1, p1, p2)
  }
}
