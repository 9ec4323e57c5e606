/*
 * Two screen classes, chosen by smallest width in rememberAppLayout.
 */
package id.nordeto.keuangan.ui

enum class Device { Phone, Tablet }
