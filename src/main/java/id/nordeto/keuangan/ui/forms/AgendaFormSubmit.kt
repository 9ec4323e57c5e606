/*
 * Creates a new agenda when none is given, otherwise updates that agenda by its id, sending the
 * same payload either way.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.AgendaPayload
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun submitAgendaResult(
    api: KeuanganApi,
    agenda: Agenda?,
    payload: AgendaPayload
): Agenda =
    if (agenda == null) api.createAgenda(payload).data
    else api.updateAgenda(agenda.id, payload).data
