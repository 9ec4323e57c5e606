// Stand-in for Google Play services' Task: only the members the app calls. Firebase's servers can't be
// reached here, so stubs/firebase replaces the Firebase client with a local one (see README).
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/** A finished (or failing) piece of work; listeners run at once when it has already finished. */
class Task<T> private constructor(
    private val value: T?,
    val exception: Exception?,
) {
    val isSuccessful: Boolean get() = exception == null

    /** The value of a successful task; reading it from a failed one throws its exception. */
    val result: T
        get() {
            exception?.let { throw IllegalStateException(it) }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> done(value: T): Task<T> = Task(value, null)
        fun <T> failed(error: Exception): Task<T> = Task(null, error)
    }
}
