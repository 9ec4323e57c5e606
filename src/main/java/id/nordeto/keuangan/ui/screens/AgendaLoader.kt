/*
 * Fetches one agenda by id and unwraps the response envelope's data.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun loadAgenda(api: KeuanganApi, id: Int): Agenda {
    return api.agenda(id).data
}
