package id.nordeto.keuangan.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Lapisan di atas [KeuanganApi]. Tugasnya membungkus pemanggilan API dan
 * menerjemahkan error apa pun (HTTP, jaringan, parsing) menjadi [ApiFailure]
 * di dalam `Result<T>`.
 */
class KeuanganRepository(
    private val api: KeuanganApi,
) {
    // Pesan galat yang baru terjadi beserta waktunya, dipakai oleh
    // [isRecentFailure] untuk mengenali galat yang berulang dalam 15 detik.
    private val recentFailures = java.util.LinkedHashMap<String, Long>()

    /** Jalankan panggilan API dan bungkus hasilnya ke [Result]. */
    suspend fun <T> call(block: suspend KeuanganApi.() -> T): Result<T> =
        withContext(Dispatchers.IO) {
            try {
                Result.success(api.block())
            } catch (e: Throwable) {
                val failure = translate(e)
                remember(failure.message)
                Result.failure(failure)
            }
        }

    /** Tandai satu kemunculan agenda selesai/belum; gagal = melempar [ApiFailure]. */
    suspend fun setAgendaDone(id: Int, date: String, done: Boolean): AgendaOccurrence =
        call { completeAgenda(id, AgendaDonePayload(date, done)).data }.getOrThrow()

    private fun remember(message: String?) {
        if (message.isNullOrBlank()) return
        // call runs on Dispatchers.IO, so several failures can be recorded from different threads
        // at once.
        synchronized(recentFailures) {
            // A recurring message is taken out first, so putting it again moves it to the end.
            recentFailures.remove(message.trim())
            recentFailures[message.trim()] = System.currentTimeMillis()
            // Batasi ukuran — buang entri tertua hingga tersisa 16.
            while (recentFailures.size > 16) {
                // LinkedHashMap keeps insertion order, so the first key is the message with the
                // oldest timestamp.
                recentFailures.remove(recentFailures.keys.first())
            }
        }
    }

    /** True kalau pesan ini juga baru muncul dalam 15 detik terakhir. */
    fun isRecentFailure(text: String): Boolean {
        synchronized(recentFailures) {
            // Trimmed the same way as in remember. For example, a message stored at t=1000 ms
            // still counts at 15999 ms but not at 16000 ms.
            val at = recentFailures[text.trim()] ?: return false
            return System.currentTimeMillis() - at < 15_000
        }
    }

    private fun translate(error: Throwable): Throwable = when (error) {
        is HttpException -> {
            // The error body may be empty or not JSON. Any decode failure yields null here, and
            // the message falls back to defaultMessage.
            val body = runCatching {
                error.response()?.errorBody()?.string()?.let {
                    ApiClient.lenientJson.decodeFromString(ApiErrorBody.serializer(), it)
                }
            }.getOrNull()
            ApiFailure(
                message = body?.message ?: defaultMessage(error.code()),
                status = error.code(),
                fields = body?.errors.orEmpty(),
                code = body?.code,
            )
        }
        is IOException -> ApiFailure("Tidak dapat menghubungi server. Periksa koneksi Anda.")
        else -> ApiFailure(error.message ?: "Terjadi kesalahan yang tidak dikenal.")
    }

    private fun defaultMessage(code: Int): String = when (code) {
        401 -> "Sesi Anda sudah berakhir. Silakan masuk lagi."
        403 -> "Anda tidak punya akses ke bagian ini."
        404 -> "Data tidak ditemukan."
        422 -> "Ada isian yang belum benar."
        429 -> "Terlalu banyak permintaan. Coba lagi sebentar."
        in 500..599 -> "Server sedang bermasalah. Coba lagi nanti."
        else -> "Permintaan gagal (HTTP $code)."
    }
}
