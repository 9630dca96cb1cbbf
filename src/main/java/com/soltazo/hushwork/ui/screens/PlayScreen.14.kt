/*
 * Draws a delayed stamp animation from the controller's wall time: after a fixed pause past
 * endedAt, the stamp shrinks from double size while fading in, and a shared flag limits the sound
 * and haptic to a single firing.
 */
package com.soltazo.hushwork.ui.screens

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.audio.Haptic
import com.soltazo.hushwork.audio.Haptics
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.game.poster
import com.soltazo.hushwork.ui.stampBox
import com.soltazo.hushwork.ui.theme.Hush

// Draws the result stamp and the result text on the results canvas; the stamp sound and
// haptic fire once, when the stamp first appears.
private fun stampResult(c: BoxController, endedAt: Long, snd: Sound?, view: View,
    played: MutableState<Boolean>, won: Boolean, tm: TextMeasurer, d: androidx.compose.ui.graphics.drawscope.DrawScope) {
    // The value read here is discarded; only the read itself matters.
    c.frame.value
    val elapsed = (c.wall - endedAt - 480)
    // t ramps from 0 to 1 over 220 units, starting 480 after endedAt; at 590 past endedAt, elapsed
    // is 110 and t is 0.5.
    val t = (elapsed / 220f).coerceIn(0f, 1f)
    // The played flag persists across draws, so later frames skip the sound and haptic.
    if (t > 0f && !played.value) {
        played.value = true
        snd?.play(Sfx.SEAL)
        Haptics.perform(view, Haptic.BIG)
    }
    if (t > 0f) {
        // Scale falls from 2 to 1 as alpha rises; at t 0.5 both give 1.5 and 0.5.
        val slam = 2f - t
        val alpha = t
        d.withTransform({ scale(slam, slam, pivot = d.center) }) {
            val text = if (won) "CLEAN JOB" else "BUSTED"
            val color = if (won) Hush.tealDeep else Hush.red
            val layout = tm.measure(text,
                poster(if (won) 52f else 64f, color.copy(alpha = alpha), 900))
            val ang = if (won) -4f else -7f
            withTransform({ rotate(ang, pivot = center) }) {
                // The box is centred and rotated with the text, 28dp wider and 6dp taller than it.
                stampBox(this, center, layout.size.width + 28.dp.toPx(),
                    layout.size.height + 6.dp.toPx(), 0f, color.copy(alpha = alpha))
                drawText2(layout, Offset(center.x - layout.size.width / 2f,
                    center.y - layout.size.height / 2f))
            }
        }
    }
}
