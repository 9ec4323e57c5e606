/*
 * Fetches the account list through the API and returns only the response data.
 */
package id.nordeto.keuangan.ui.forms

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.KeuanganApi

internal class ProjectFinishLoader : suspend (KeuanganApi) -> List<Account> {

    override suspend fun invoke(api: KeuanganApi): List<Account> {
        return api.accounts().data
    }
}
