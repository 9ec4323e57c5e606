/*
 * Shareable file entry whose componentN operators let callers destructure title, description and
 * action.
 */
package id.nordeto.keuangan.ui.screens

/** Berkas yang bisa dibagikan. */
internal class Berkas(val judul: String, val ket: String, val aksi: () -> Unit) {
    operator fun component1(): String = judul

    operator fun component2(): String = ket

    operator fun component3(): () -> Unit = aksi
}
