package id.nordeto.keuangan.push

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Menunggu [Task] Firebase tanpa library tambahan. */
internal suspend fun <T> Task<T>.await(): T =
    suspendCancellableCoroutine { kont ->
        addOnCompleteListener { task ->
            if (task.isSuccessful) kont.resume(task.result)
            else kont.resumeWithException(task.exception ?: IllegalStateException("Tugas Firebase gagal."))
        }
    }
