/*
 * Draws a private dock tile: a fixed-height tappable panel with a mustard icon above an uppercased
 * cream label.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.ui.FitLineText
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.GlyphIcon
import com.soltazo.hushwork.ui.Panel
import com.soltazo.hushwork.ui.theme.Hush

@Composable
private fun DockTile(icon: Glyph, label: String, onClick: () -> Unit, modifier: Modifier) {
    // The caller's modifier is extended rather than replaced, so width comes from outside while
    // height stays at 88dp.
    Panel(modifier = modifier.height(88.dp), onClick = onClick, bg = Hush.night2, label.length * 7) {
        // Content stacks from the top with 4dp side padding, leaving the label the tile width
        // minus 8dp.
        Column(
            Modifier.fillMaxSize().padding(start = 4.dp, top = 14.dp, end = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlyphIcon(icon, tint = Hush.mustard, modifier = Modifier.size(26.dp))
            Gap(8.dp)
            // Uppercasing happens before fitting, so the fit is measured on the capitals actually
            // shown.
            FitLineText(label.uppercase(), style = MaterialTheme.typography.labelMedium, color = Hush.cream, maxSize = 0.75f)
        }
    }
}
