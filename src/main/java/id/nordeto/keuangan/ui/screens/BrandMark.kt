/*
 * Draws the app's brand: a rounded accent tile with a home icon, and a row that pairs that tile
 * with the app name and a tagline. The caller picks the text colours with onDark.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.R
import id.nordeto.keuangan.ui.theme.Kp

/**
 * Everything scales from size. The corner radius is a quarter of it and the icon is 60% of it, so
 * the default 40 dp gives 10 dp corners and a 24 dp icon.
 */
@Composable
fun BrandTile(size: Dp = 40.dp) {
    Box(
        modifier =
            Modifier
                .size(size)
                .clip(RoundedCornerShape(size / 4))
                .background(Kp.colors.accent),
        contentAlignment = Alignment.Center,
    ) {
        // A null contentDescription makes accessibility services skip the icon, since the app name
        // beside it already labels the mark.
        Icon(
            imageVector = Icons.Filled.Home,
            contentDescription = null,
            modifier = Modifier.size(size * 0.6f),
            tint = Kp.colors.onAccent,
        )
    }
}

@Composable
fun BrandMark(
    // Di atas latar gelap teks memakai warna rail supaya tetap kontras.
    onDark: Boolean = false,
    tile: Dp = 40.dp,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tile parameter sets only the tile's size. The text column's size and spacing do not
        // follow it.
        BrandTile(tile)
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleMedium,
                color = if (onDark) Kp.colors.railInk else Kp.colors.ink,
            )
            // Unlike the title, the tagline is a fixed literal rather than a string resource.
            Text(
                TAGLINE,
                style = MaterialTheme.typography.bodySmall,
                color = if (onDark) Kp.colors.railMuted else Kp.colors.muted,
            )
        }
    }
}
