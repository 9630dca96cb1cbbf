/*
 * Shows the job card over the play area until the controller reports the run has started. The
 * card's alpha, scale and tilt are computed inside a graphics layer from the controller's wall
 * clock and intro length, so it animates frame by frame. The card lists the title and, for timed
 * specs, when guards return.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.core.BoxSpec
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.ui.Panel
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.ranges.coerceIn

// Job card shown before the run starts; it pops in with a back-out ease and fades out near the end of the intro.
@Composable
private fun Intro(
    ctl: BoxController,
    title: String,
    spec: BoxSpec,
) {
    // Once the run has started, nothing is composed, so the card vanishes at that point whatever
    // the animation state.
    if (ctl.started) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier.graphicsLayer {
                // Read the frame state so the layer is redrawn every frame.
                ctl.frame.value
                // k ramps from 0 to 1 between 40% and 65% of introMs; for example, with introMs
                // 2000 it is 0 until 800 ms and 1 from 1300 ms.
                val k = ((ctl.wall - ctl.introMs * 0.4f) / (ctl.introMs * 0.25f)).coerceIn(0f, 1f)
                // Back-out easing with overshoot constant 1.7.
                val eased = if (k <= 0f) 0f else 1f + 2.7f * (k - 1f) * (k - 1f) * (k - 1f) + 1.7f * (k - 1f) * (k - 1f)
                // fadeOut stays at 1 until 90% of introMs, then drops linearly to 0 at the end of
                // the intro.
                val fadeOut = 1f - ((ctl.wall - ctl.introMs * 0.9f) / (ctl.introMs * 0.1f)).coerceIn(0f, 1f)
                // Alpha is full once k reaches 0.25, which is 46.25% of the intro, well before the
                // pop settles.
                alpha = minOf(1f, 4f * k) * fadeOut
                // eased overshoots 1 mid-ramp: k 0.5 gives 1.0875, so the scale is about 0.956
                // before it settles at 1.0.
                scaleX = 1.5f - eased * 0.5f
                scaleY = 1.5f - 0.5f * eased
                rotationZ = -3f * eased
            },
            contentAlignment = Alignment.TopStart,
        ) {
            Panel(Modifier.widthIn(min = 260.dp), color = Hush.cream, seed = 19) {
                Column(
                    Modifier.padding(horizontal = 26.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("TONIGHT'S JOB", color = Hush.red, style = MaterialTheme.typography.labelMedium)
                    Text(title.uppercase(), color = Hush.night, style = MaterialTheme.typography.displaySmall, textAlign = TextAlign.Center)
                    // Seconds become milliseconds as a Long before being passed to fmt.
                    Text(
                        if (spec.timed) "guards back in ${fmt(spec.seconds * 1000L)}" else "no guards, no alarms",
                        color = Hush.night,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}
