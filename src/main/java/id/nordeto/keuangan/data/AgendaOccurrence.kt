package id.nordeto.keuangan.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Satu kemunculan agenda pada tanggal tertentu. */
@Serializable
data class AgendaOccurrence(
    val id: Int,
    val date: String,
    val status: String,
    @SerialName("done_by") val doneBy: String? = null,
    @SerialName("done_at") val doneAt: String? = null,
)
