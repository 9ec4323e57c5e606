package id.nordeto.keuangan

import android.app.Application

/**
 * Titik masuk aplikasi: membangun [AppContainer] lalu langsung menjalankan
 * push.
 */
class KeuanganApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // The container must exist before push starts, since push comes from it.
        container = AppContainer(this)
        container.push.start()
    }
}
