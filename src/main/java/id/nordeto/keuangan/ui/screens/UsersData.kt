/*
 * Holds a list of managed users alongside a list of invitations.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.ui.forms.Invitation

internal class UsersData(
    val users: List<ManagedUser>,
    val invitations: List<Invitation>,
)
