/*
 * Declares an empty public class with no members or behaviour.
 */
package id.nordeto.keuangan.ui.forms

class SavedExternalSyntheticBackport0
