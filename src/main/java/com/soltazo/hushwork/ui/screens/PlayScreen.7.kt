/*
 * Shows a pulsing camera label on the left or right edge when a spring warning points at a side
 * the player is not viewing, with the side chosen from the difference between enum ordinals.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.ui.Tag
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.sin

// Draws a camera label on the side of the play area when a spring warning is active,
// the game is running and the player is not already viewing that side.
@Composable
private fun SpringTab(ctl: BoxController) {
    val warn = ctl.springWarn ?: return
    // When zoomed in, the zoomed side counts as the viewed side instead of the face.
    val viewing = ctl.zoom?.side ?: ctl.face
    if (warn == viewing || ctl.phase != Phase.RUNNING) return
    // Adding 4 keeps the difference non-negative before the modulo, e.g. warn 0 and viewing 3
    // gives (0-3+4)%4 = 1.
    val diff = (warn.ordinal - viewing.ordinal + 4) % 4 // 1 = right, 3 = left
    // The opposite side (diff 2) is also placed on the right.
    val atRight = diff == 1 || diff == 2
    Box(Modifier.fillMaxSize().navigationBarsPadding()) {
        Box(Modifier
            .align(if (atRight) Alignment.CenterEnd else Alignment.CenterStart)
            .graphicsLayer {
                // Reading frame.value inside the layer block ties it to that value, so alpha is
                // recomputed as it changes.
                ctl.frame.value
                // Alpha swings between 0.5 and 1.0 as wall advances.
                alpha = 0.75f + sin(ctl.wall / 140f) * 0.25f
            }
        ) {
            Tag("CAMERA  ${warn.name}", color = Hush.red, border = Hush.cream)
        }
    }
}
