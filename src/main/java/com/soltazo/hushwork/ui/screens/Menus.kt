/*
 * Draws the title screen: an office scene, a bulb that flickers on, a hero who falls and squashes
 * on landing, and a two-row wordmark whose letters pop in one after another, followed by a tagline
 * and a pulsing prompt. Every visual is computed from the shared clock value plus a base offset,
 * in the Canvas and in each graphicsLayer block, so each frame depends only on elapsed
 * milliseconds. The three sounds run on their own timeline of real delays inside a one-shot
 * LaunchedEffect. A tap anywhere plays a tap sound and then calls onBegin.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.game.office
import com.soltazo.hushwork.game.heroSafe
import com.soltazo.hushwork.game.torch
import com.soltazo.hushwork.ui.Display
import com.soltazo.hushwork.ui.LocalReduceMotion
import com.soltazo.hushwork.ui.LocalSound
import com.soltazo.hushwork.ui.Tag
import com.soltazo.hushwork.ui.rememberClock
import com.soltazo.hushwork.ui.theme.Hush

import kotlin.math.sin

import kotlinx.coroutines.delay

// Easing that overshoots slightly before settling at 1.
private fun backOut(t: Float): Float {
    // Inputs outside 0..1 return the exact endpoints, so callers can pass unclamped progress.
    if (t <= 0f) return 0f
    if (t >= 1f) return 1f
    val c = 1.7f
    val x = t - 1f
    // The curve rises above 1 mid-way and then comes back down: t=0.5 gives x=-0.5 and 1 -
    // 2.7·0.125 + 1.7·0.25 ≈ 1.09, while t=0.8 gives about 1.05.
    return 1f + (c + 1f) * x * x * x + c * x * x
}

// ===========================================================================
// Title  —  the office scene, HUSH / WORK reveal one letter at a time, the
// bulb snaps on, and the hero drops onto the title screen itself.
// ===========================================================================

@Composable
fun TitleScreen(onBegin: () -> Unit) {
    val clock by rememberClock()
    val measurer = rememberTextMeasurer()
    val sound = LocalSound.current
    val reduce = LocalReduceMotion.current

    // — a short run of sounds as the scene comes together —
    LaunchedEffect(Unit) {
        // The delays add up, so the sounds start at about 420, 980 and 1240 ms, or at 100, 200 and
        // 300 ms with reduced motion; they do not use the base offset.
        delay(if (reduce) 100L else 420L)
        sound?.play(Sfx.LEVER, 1.3f, 0.8f)
        delay(if (reduce) 100L else 560L)
        sound?.play(Sfx.SEAL, 0.7f)
        delay(if (reduce) 100L else 260L)
        sound?.play(Sfx.PIN, 0.8f)
    }

    // Reduced motion: start from the settled end state.
    val base = if (reduce) 2400L else 0L

    // The indication is null, so a tap shows no ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Hush.night)
            .clickable(remember { MutableInteractionSource() }, null) { sound?.play(Sfx.TAP); onBegin() },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // With reduced motion, base is 2400, which is past every threshold below (the last is
            // the prompt at 2300), so the scene opens fully settled.
            val t = clock + base
            // The office, the bulb's aim and the hero's landing all share this skyline at 78% of
            // the height.
            val skyline = size.height * 0.78f

            office(t, false, skyline, reduce)

            // bulb switches on, with a little flutter before it steadies
            val bulb =
                if (t < 420) 0f else if (t < 700) {
                    // Between 420 and 700 ms the light swaps every 50 ms; t=450 gives 450/50=9,
                    // which is odd, so the light is 0.15.
                    if ((t / 50) % 2L == 0L) 0.85f else 0.15f
                } else 1f
            val sway =
                if (reduce) 0f else sin(t / 2400f) * size.width * 0.05f
            // The sway is 5% of the width, and one full cycle takes about 2π·2400 ≈ 15 s.
            val target = Offset(size.width / 2 + sway, skyline - size.width * 0.30f)
            if (bulb > 0f) {
                // Intensity is passed through, so the flicker dims the beam as well as the
                // darkness overlay.
                torch(Offset(size.width * 0.5f, -40f), target, size.width * 0.46f, bulb)
            }
            // darkness that lifts as the bulb comes on
            drawRect(Hush.night.copy(alpha = (1f - bulb) * 0.75f))

            // — hero drops onto the screen itself: a fall, then a squash on landing —
            val drop = ((t - 760) / 380f).coerceIn(0f, 1f)
            // The drop runs from 760 to 1140 ms, and the height left is (1-drop²)·0.8h, so the
            // fall speeds up; drop=0.5 leaves 0.6h above the landing point.
            val heroY = skyline + size.height * 0.035f - (1f - drop * drop) * size.height * 0.80f
            val bounce = ((t - 1140) / 260f).coerceIn(0f, 1f)
            // The squash is zero at both ends of 1140–1400 ms and peaks early; bounce=0.25 gives
            // 0.707·0.75·1.7 ≈ 0.90.
            val settle = if (bounce in 0.001f..1f) sin(bounce * Math.PI).toFloat() * (1f - bounce) * 1.7f else 0f
            // Before 760 ms the hero is not drawn at all.
            if (t > 760) {
                heroSafe(
                    Offset(size.width / 2, heroY),
                    size.width * 0.50f,
                    t,
                    0f,
                    measurer,
                    settle,
                    angle = if (reduce) 0f else (t / 40f) % 360f,
                )
            }
        }

        // — the wordmark —
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(top = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            listOf("HUSH", "WORK").forEachIndexed { row, word ->
                Row(verticalAlignment = Alignment.Top) {
                    word.forEachIndexed { i, ch ->
                        Box(
                            Modifier.graphicsLayer {
                                val t = clock + base
                                val order = row * 4 + i
                                // Letter k of 0..7 starts at 1250+65k ms and takes 280 ms; "W"
                                // (k=4) runs from 1510 to 1790 ms.
                                val s = backOut(((t - 1250 - order * 65) / 280f).coerceIn(0f, 1f))
                                alpha = s.coerceIn(0f, 1f)
                                // The scale starts at 2x, dips below 1 during the overshoot
                                // (s≈1.09 gives 0.91), then settles at 1; alpha is clamped because
                                // s can exceed 1.
                                scaleX = 2f - s; scaleY = 2f - s
                                // Even and odd letters start tilted in opposite directions, and
                                // the tilt unwinds to 0.
                                rotationZ = (1f - s) * (if (i % 2 == 0) -12f else 10f)
                            },
                        ) {
                            Display(
                                ch.toString(),
                                style = MaterialTheme.typography.displayLarge.copy(fontSize = 96.sp, lineHeight = 88.sp),
                                color = if (row == 0) Hush.mustard else Hush.cream,
                            )
                        }
                    }
                }
            }

            Text(
                "a quiet job for loud friends",
                style = MaterialTheme.typography.titleMedium,
                color = Hush.mustard,
                modifier = Modifier
                    .graphicsLayer {
                        // The tagline fades in between 2000 and 2400 ms.
                        alpha = ((clock + base - 2000) / 400f).coerceIn(0f, 1f)
                    },
            )

            // The weighted spacer pushes the prompt to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // The tap target is the whole screen; this is the invitation.
            Box(
                Modifier
                    .padding(bottom = 34.dp)
                    .graphicsLayer {
                        // The prompt is hidden until 2300 ms; after that, alpha swings between 0.4
                        // and 1.0 about every 2.4 s.
                        val t = clock + base
                        // a slow pulse while waiting
                        alpha = if (t < 2300) 0f else sin(t / 380f) * 0.3f + 0.7f
                    },
            ) {
                Tag("TAP TO START", color = Hush.mustard)
            }
        }
    }
}
