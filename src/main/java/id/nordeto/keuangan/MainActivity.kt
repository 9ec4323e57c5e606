package id.nordeto.keuangan

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import id.nordeto.keuangan.data.DebugSimulation
import id.nordeto.keuangan.push.Deeplink
import id.nordeto.keuangan.ui.KeuanganRoot
import id.nordeto.keuangan.ui.theme.KeuanganTheme

/** Satu-satunya Activity: tema tersimpan, lalu layar masuk atau shell yang sudah masuk. */
class MainActivity : ComponentActivity() {

    private val container: AppContainer get() = (application as KeuanganApp).container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        DebugSimulation.accept(intent)
        // A recreated Activity keeps its old intent; its deeplink was already handed over.
        if (savedInstanceState == null) followDeeplink(intent)
        setContent {
            val appearance by container.appearance.state.collectAsStateWithLifecycle()
            KeuanganTheme(appearance) { KeuanganRoot(container) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        DebugSimulation.accept(intent)
        followDeeplink(intent)
    }

    /** Notifikasi membawa extra "type", "id" (Int) dan "date"; tanpa type dan id tidak ada tujuan. */
    private fun followDeeplink(intent: Intent?) {
        val type = intent?.getStringExtra("type") ?: return
        if (!intent.hasExtra("id")) return
        container.deeplink.value = Deeplink(type, intent.getIntExtra("id", 0), intent.getStringExtra("date"))
    }
}
