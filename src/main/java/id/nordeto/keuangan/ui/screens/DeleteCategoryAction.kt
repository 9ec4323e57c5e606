/*
 * Deletes a category through the API using only its id.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun KeuanganApi.deleteCategoryAction(category: Category) =
    deleteCategory(category.id)
