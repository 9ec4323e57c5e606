/*
 * Message kinds; MessageHostState.show defaults to Info, with shorthand helpers for each.
 */
package id.nordeto.keuangan.ui.components

enum class MessageKind { Success, Error, Info }
