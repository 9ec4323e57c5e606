package id.nordeto.keuangan.ui

import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.data.Subscription
import id.nordeto.keuangan.push.Deeplink
import id.nordeto.keuangan.ui.components.MessageKind

/**
 * Per-screen state and callbacks; the defaulted parameters let callers omit features they don't
 * use.
 */
class ScreenContext(
    val container: AppContainer,
    val user: CurrentUser,
    val version: Int,
    val openForm: (FormRequest) -> Unit,
    val navigate: (Dest) -> Unit,
    val logout: () -> Unit,
    val back: (() -> Unit)?,
    val deeplink: Deeplink?,
    val consumeDeeplink: () -> Unit,
    /** Opens the in-app page for a push deeplink. */
    val follow: (Deeplink) -> Unit,
    val done: (message: String) -> Unit,
    val notify: (message: String) -> Unit,
    val showTransactions: (TransactionFilter) -> Unit = {},
    val transactionFilter: TransactionFilter? = null,
    val consumeTransactionFilter: () -> Unit = {},
    /** The destinations to show, in tab order. */
    val destinations: List<Dest> = emptyList(),
    /** The organization's subscription (plan feature flags + read-only window); null when unknown. */
    val subscription: Subscription? = null,
    /** The viewer may record transactions — drives every "+ Catat" button. Defaults to false. */
    val canRecord: Boolean = false,
    /** Write lock for this tenancy's access window — composed into [canWrite] so every
     *  writing surface can disable itself (see ReadOnly.kt). */
    val readOnly: Boolean = false,
    /** Posts a result line with its kind; does nothing by default. */
    val message: (String, MessageKind) -> Unit = { _, _ -> },
) {
    // Both must hold: readOnly wins over any permission, so a user whose can(permission) is true
    // still gets false once the window lapses. act() checks only readOnly, so callers gate
    // permission themselves.
    fun canWrite(permission: String) = !readOnly && user.can(permission)
}
