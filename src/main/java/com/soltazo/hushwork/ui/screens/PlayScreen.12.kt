/*
 * Shows the end-of-round result overlay for a `BoxController`: a dimmed full-screen layer with a
 * dossier card that drops in and settles. The card then shows either a win verdict with time,
 * nudge and hint tallies, or a loss note. The drop animation takes its time from `ctl.wall`,
 * measured against the value captured when the overlay first composes, and reads `ctl.frame` so
 * the layer is redrawn as frames advance. Haptics and a sound fire once per outcome through
 * `LaunchedEffect`, and the buttons hand control back through the `onRetry`, `onNext` and
 * `onLeave` callbacks.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.ui.DossierCard
import com.soltazo.hushwork.ui.LocalSound
import com.soltazo.hushwork.ui.theme.Hush
import kotlinx.coroutines.delay

@Composable
private fun Results(
    ctl: BoxController,
    title: String,
    hasNext: Boolean,
    onRetry: () -> Unit,
    onNext: () -> Unit,
    onLeave: () -> Unit,
) {
    // Any phase other than `WON` takes the loss branch below, and that branch also gets the
    // lighter background alpha.
    val won = ctl.phase == Phase.WON
    val s = ctl.session
    val sound = LocalSound.current
    val view = LocalView.current
    // Captured once so the animation clock starts when the overlay appears; without `remember` it
    // would reset on every recomposition and the card would never leave its start pose.
    val start = remember { ctl.wall }
    var stamped by remember { mutableStateOf(false) }
    val tm = rememberTextMeasurer()
    // The null indication means no ripple shows on the backdrop, while the empty handler still
    // consumes taps meant for the screen beneath.
    Box(
        Modifier
            .fillMaxSize()
            .background(Hush.night.copy(alpha = if (won) 0.82f else 0.55f))
            .clickable(remember { MutableInteractionSource() }, null) {}, // block taps
        contentAlignment = Alignment.Center,
    ) {
        // drop + settle, whole card
        Box(
            Modifier.padding(20.dp).widthIn(max = 440.dp).fillMaxWidth().graphicsLayer {
                // Read only for its side effect: the layer block depends on this state and is
                // redrawn when the frame changes, without recomposing the card.
                ctl.frame.value
                // Progress over 420 ms, clamped to 0..1; e.g. 210 ms elapsed gives t = 0.5.
                val t = ((ctl.wall - start).toFloat() / 420f).coerceIn(0f, 1f)
                // Cubic ease-out, so the card slows as it lands; t = 0.5 gives e = 1 − 0.125 =
                // 0.875.
                val e = 1f - (1f - t) * (1f - t) * (1f - t)
                // The card starts 300 dp low; at t = 0.5 it is 0.125 × 300 = 37.5 dp low, and at t
                // = 1 it is at rest.
                translationY = (1f - e) * 300.dp.toPx()
                // Tilt starts at −7° (won) or −4.5° (lost) and settles at −1° or +1.5°, so the two
                // outcomes rest at opposite slants.
                rotationZ = if (won) (1f - e) * -6f - 1f else (1f - e) * -6f + 1.5f
            },
        ) {
            DossierCard(Modifier.fillMaxWidth()) {
                if (won) {
                    // Keyed on `Unit`, so this runs once while the win branch stays composed; the
                    // 120 ms delay spaces the CONFIRM and COMPLETE haptics apart.
                    LaunchedEffect(Unit) {
                        SensoryPresets.play(view, SensoryPreset.CONFIRM)
                        sound.play(Sound.UI_CONFIRM)
                        delay(120); SensoryPresets.play(view, SensoryPreset.COMPLETE)
                    }
                    Box(Modifier.align(Alignment.TopStart)) {
                        // A run with zero penalties earns the stronger label; any nudge downgrades
                        // it.
                        Rubber(stamped) { Tape(if (s.penalties == 0) "ALL CLEAR" else "CASE SOLVED", false, Hush.green, -3f) }
                        Knock(trigger = stamped, delayMs = 200) { SensoryPresets.play(view, SensoryPreset.NUDGE) }
                    }
                    Column(Modifier.padding(top = 10.dp)) {
                        Count(s.timeMs) { StampedCaption("TIME", formatTime(it)) }
                        Count(s.penalties) { StampedCaption("NUDGES", it.toString()) }
                        StampedCaption("HINTS", s.hintsUsed.toString())
                    }
                    Text(
                        if (hasNext) "next: a fresh grid → keep solving." else "you finished every box. clean work.",
                        fontFamily = JetBrains, fontSize = 11.sp, color = Hush.paperDim,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                } else {
                    // Runs once for the loss branch; unlike the win path, there is no follow-up
                    // haptic.
                    LaunchedEffect(Unit) {
                        SensoryPresets.play(view, SensoryPreset.DENY)
                        sound.play(Sound.UI_DENY)
                    }
                    Box(Modifier.align(Alignment.TopStart)) {
                        Rubber(stamped) { Tape("OVER BUDGET", true, Hush.amberCase, -4f) }
                        Knock(trigger = stamped, delayMs = 200) { SensoryPresets.play(view, SensoryPreset.NUDGE) }
                    }
                    Text(
                        "ran out of nudges. the merge view is still here to study.",
                        fontFamily = JetBrains, fontSize = 11.sp, color = Hush.paperDim,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton("TRY AGAIN", Modifier.weight(0.8f), onClick = onRetry)
                    // The label reads "NEXT CASE" only when a next case exists and the round was
                    // won; the colour follows the outcome alone.
                    PrimaryButton(if (hasNext && won) "NEXT CASE" else "DONE",
                        if (won) SignalButtonColor.GREEN else SignalButtonColor.AMBER,
                        Modifier.weight(1f)
                        .testTag(if (hasNext) "btnNext" else "btnDone")) {
                        if (hasNext) onNext() else onLeave()
                    }
                }
            }
        }
    }
}
