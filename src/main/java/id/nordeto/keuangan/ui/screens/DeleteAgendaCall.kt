/*
 * Asks the API to delete an agenda by its id alone and returns the raw envelope;
 * deleteAgendaAction calls it inside repository.call.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.Deleted
import id.nordeto.keuangan.data.Envelope
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun deleteAgendaCall(api: KeuanganApi, agenda: Agenda): Envelope<Deleted> {
    return api.deleteAgenda(agenda.id)
}
