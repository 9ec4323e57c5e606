/*
 * Reads, writes and removes one string under the key "token" in a private preference file, each
 * call on the IO dispatcher so callers suspend instead of blocking.
 */
package id.nordeto.keuangan.data

import android.app.Application
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps the sign-in token across launches, in the app's private SharedPreferences. */
class TokenStore(app: Application) {
    private val prefs = app.getSharedPreferences("sesi", Context.MODE_PRIVATE)

    suspend fun current(): String? = withContext(Dispatchers.IO) { prefs.getString(KEY, null) }

    suspend fun save(value: String) {
        // commit() writes synchronously, so the token is on disk when save returns.
        withContext(Dispatchers.IO) { prefs.edit().putString(KEY, value).commit() }
    }

    suspend fun clear() {
        withContext(Dispatchers.IO) { prefs.edit().remove(KEY).commit() }
    }

    private companion object {
        const val KEY = "token"
    }
}
