/*
 * Loads groups and categories, keeping only categories whose kind is "in" or "out".
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.KeuanganApi

internal suspend fun KeuanganApi.loadCategories(): CategoriesData = CategoriesData(
    groups = groups().data,
    categories = categories().data.filter { it.kind == "in" || it.kind == "out" },
)
