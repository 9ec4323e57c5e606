package id.nordeto.keuangan.ui.forms

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.CategoryPayload
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.data.GroupPayload
import id.nordeto.keuangan.data.KeuanganApi

/** Pos baru bila [group] null, selain itu perubahan pos yang ada. */
internal suspend fun KeuanganApi.saveGroup(group: Group?, payload: GroupPayload): Group =
    if (group == null) createGroup(payload).data else updateGroup(group.id, payload).data

/** Kategori baru bila [category] null, selain itu perubahan kategori yang ada. */
internal suspend fun KeuanganApi.saveCategory(category: Category?, payload: CategoryPayload): Category =
    if (category == null) createCategory(payload).data else updateCategory(category.id, payload).data

/** Semua pos, untuk pilihan pos di form kategori. */
internal suspend fun KeuanganApi.loadGroupOptions(): List<Group> = groups().data

/** Kategori baru dari pemilih kategori: nama yang diketik, aktif, tanpa pos. */
internal suspend fun KeuanganApi.createCategoryRequest(name: String, kind: String): Category =
    createCategory(CategoryPayload(name = name.trim(), kind = kind, groupId = null)).data

/** Putaran kecil pengganti label tombol selama menyimpan. */
@Composable
internal fun ButtonSpinner() {
    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
}
