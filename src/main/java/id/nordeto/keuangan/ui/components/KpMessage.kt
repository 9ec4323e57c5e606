/*
 * Immutable message for MessageHostState; the nanoTime id lets dismiss(id) clear only this exact
 * message.
 */
package id.nordeto.keuangan.ui.components

data class KpMessage(
    val text: String,
    val kind: MessageKind = MessageKind.Info,
    /** Optional action label. */
    val action: String? = null,
    val onAction: (() -> Unit)? = null,
    val id: Long = System.nanoTime(),
)
