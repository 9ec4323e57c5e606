/*
 * Sends the payload to update the category that has the given category's id.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.CategoryPayload
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun KeuanganApi.updateCategoryAction(category: Category, payload: CategoryPayload) =
    updateCategory(category.id, payload)
