/*
 * Renders the login screen as either a tablet split layout or a single scrolling column, depending
 * on LocalAppLayout. Both branches pass the same session, notice, device name and register
 * callback to LoginForm, so only the layout around the form differs.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.SessionViewModel
import id.nordeto.keuangan.ui.theme.Kp

private const val DAFTAR_GRATIS = "Daftar gratis"
const val TAGLINE = "Atur keuangan keluarga bersama"

@Composable
fun LoginScreen(session: SessionViewModel, notice: String?, deviceName: String, onRegister: () -> Unit) {
    // Reading the composition local means the layout is chosen again whenever the provided layout
    // value changes.
    val isTablet = LocalAppLayout.current.isTablet
    // Tablet (lebar): panel brand di kiri, form di kanan dalam card dengan batas max-width 420dp
    // sehingga tidak stretch selebar layar.
    if (isTablet) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
            // The weights split the row width, so a 1000dp-wide screen gives 450dp to the brand
            // panel and 550dp to the form side.
            BrandPanel(Modifier.weight(0.45f).fillMaxHeight())
            // System-bar and keyboard insets plus scrolling apply only to the form side, so the
            // brand panel keeps its full height while the keyboard is open.
            Box(
                modifier = Modifier.weight(0.55f).fillMaxHeight()
                    .systemBarsPadding().imePadding().verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.Center,
            ) {
                // Padding comes before widthIn, so the 420dp cap applies inside a 32dp margin: a
                // 550dp column leaves 486dp, which is capped to 420dp.
                Surface(
                    modifier = Modifier.padding(32.dp).widthIn(max = 420.dp).fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = Kp.colors.surface,
                    shadowElevation = 1.dp,
                ) {
                    Column(Modifier.padding(32.dp)) {
                        LoginForm(session, notice, deviceName, onRegister)
                    }
                }
            }
        }
        // Returning here keeps the mobile column from also being drawn under the tablet layout.
        return
    }
    // Header mobile (non-tablet): logo brand di atas form.
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 24.dp, end = 24.dp, top = 40.dp, bottom = 16.dp),
    ) {
        BrandMark(tile = 48.dp)
        Spacer(Modifier.height(32.dp))
        // This is the same form call as the tablet branch, so login behaviour does not depend on
        // the layout.
        LoginForm(session, notice, deviceName, onRegister)
    }
}
