/*
 * Holds a form's mode together with its title and hint text.
 */
package id.nordeto.keuangan.ui.forms

data class Bentuk(val mode: String, val title: String, val hint: String)
