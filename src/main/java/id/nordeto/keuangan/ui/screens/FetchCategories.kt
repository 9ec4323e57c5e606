/*
 * Suspends on the API's categories call and returns only its data list.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun fetchCategories(api: KeuanganApi): List<Category> =
    api.categories().data
