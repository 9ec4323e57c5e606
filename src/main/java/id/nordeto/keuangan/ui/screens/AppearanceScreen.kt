package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.RadioMark
import id.nordeto.keuangan.ui.components.SegmentedChoice
import id.nordeto.keuangan.ui.forms.OrgSectionTitle
import id.nordeto.keuangan.ui.theme.AppTheme
import id.nordeto.keuangan.ui.theme.ColorMode
import id.nordeto.keuangan.ui.theme.THEMES
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.themeOf

/**
 * Pola warna (ikuti sistem, terang, gelap) dan tema. Pilihan disimpan di HP ini lewat
 * AppearanceStore, jadi tetap berlaku setelah aplikasi dibuka lagi.
 */
@Composable
fun AppearanceScreen(ctx: ScreenContext) {
    val store = ctx.container.appearance
    val appearance by store.state.collectAsState()
    // The swatches follow the mode in use, so "Ikuti sistem" previews the system's light or dark.
    val dark = when (appearance.mode) {
        ColorMode.System -> isSystemInDarkTheme()
        ColorMode.Light -> false
        ColorMode.Dark -> true
    }
    val current = themeOf(appearance.themeId)

    ScreenScaffold(title = "Tampilan", ctx = ctx, scrollable = false) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OrgSectionTitle("Pola warna", "Berlaku di HP ini saja")
                    SegmentedChoice(
                        options = ColorMode.entries.map { it to it.label },
                        selected = appearance.mode,
                        onSelect = { store.setMode(it) },
                    )
                }
                Column(Modifier.selectableGroup()) {
                    OrgSectionTitle("Tema", "Sekarang: ${current.name}")
                    THEMES.forEachIndexed { index, theme ->
                        if (index > 0) HorizontalDivider(color = Kp.colors.line)
                        ThemeRow(theme, selected = theme.id == current.id, dark = dark) { store.setTheme(theme.id) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ThemeRow(theme: AppTheme, selected: Boolean, dark: Boolean, onSelect: () -> Unit) {
    val palette = if (dark) theme.dark else theme.light
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .heightIn(min = 64.dp)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RadioMark(selected)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(theme.name, style = MaterialTheme.typography.titleMedium, color = Kp.colors.ink)
            Text(theme.description, style = MaterialTheme.typography.bodySmall, color = Kp.colors.muted)
        }
        // Contoh warna tema: latar, permukaan, aksen.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(palette.canvas, palette.surface, palette.accent).forEach { color ->
                Box(
                    Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(1.dp, Kp.colors.line, CircleShape),
                )
            }
        }
    }
}
