package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.Group

/** Kelompok dan kategori yang dimuat bersama. */
internal class CategoriesData(val groups: List<Group>, val categories: List<Category>)
