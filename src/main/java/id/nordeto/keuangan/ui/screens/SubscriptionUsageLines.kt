/*
 * Callable object for the subscription's usage section: invoked in a column, it draws a users row
 * and an accounts row from the held Subscription.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Subscription

internal class SubscriptionUsageLines(
  private val state: Subscription
) {
  @Composable
  operator fun invoke(column: ColumnScope) {
    // Each Usage row gets a label, the current count from usage, the matching cap from limits, and
    // a unit word.
    Usage("Anggota aktif", state.usage.users, state.limits.users, "anggota")
    Spacer(Modifier.height(8.dp))
    Usage("Akun aktif", state.usage.accounts, state.limits.accounts, "akun")
  }
}
