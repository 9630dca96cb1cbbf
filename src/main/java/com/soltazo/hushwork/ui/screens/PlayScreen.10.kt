/*
 * Draws a full-screen pause overlay: a dimmed backdrop that absorbs taps, with a centred card
 * showing the chapter, the title, a fixed message and three buttons. The composable keeps no game
 * state of its own. Each button only calls the lambda the caller passed in, so resuming,
 * restarting or leaving is decided by the caller. Being private, it can only be used from within
 * this file.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.Panel
import com.soltazo.hushwork.ui.theme.Hush

@Composable
private fun PauseSheet(
    title: String,
    chapter: String,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onLeave: () -> Unit,
) {
    // Remembered so the same source survives recomposition; it is paired with a null indication
    // below so that tapping the backdrop shows no ripple.
    val src = remember { MutableInteractionSource() }
    // The empty clickable consumes taps so they never reach content drawn beneath the overlay,
    // while the 0.9 alpha lets that content show faintly through.
    Box(
        Modifier
            .fillMaxSize()
            .background(Hush.night.copy(alpha = 0.9f))
            .clickable(interactionSource = src, indication = null) {}, // swallow taps behind
        contentAlignment = Alignment.Center,
    ) {
        // Padding comes before widthIn, so the cap applies to what remains: on a 600dp screen,
        // 552dp is left and the card is 420dp wide; on a 360dp screen it is 312dp.
        Panel(
            Modifier
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth(),
            bg = Hush.night2,
        ) {
            Column(
                Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    chapter.uppercase(),
                    style = MaterialTheme.typography.labelMedium,
                    color = Hush.mustard,
                )
                Display(title.uppercase(), style = MaterialTheme.typography.displaySmall)
                Text(
                    "Everyone freeze. The clock is stopped.",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.titleMedium,
                    color = Hush.creamDeep,
                    textAlign = TextAlign.Center,
                )
                Gap(20.dp)
                // The resume action is the only primary button and spans the full card width.
                CutButton(
                    "Back to work",
                    glyph = Glyph.PLAY,
                    primary = true,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onResume,
                )
                Gap(12.dp)
                // Both buttons carry weight 1f, so they split the row's width equally after the
                // 12dp gap.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CutButton(
                        "Restart",
                        glyph = Glyph.RETRY,
                        color = Hush.cream,
                        modifier = Modifier.weight(1f),
                        onClick = onRetry,
                    )
                    CutButton(
                        "Bail",
                        glyph = Glyph.HOME,
                        color = Hush.cream,
                        modifier = Modifier.weight(1f),
                        onClick = onLeave,
                    )
                }
            }
        }
    }
}
