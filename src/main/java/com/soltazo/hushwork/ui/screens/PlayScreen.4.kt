/*
 * Draws the in-game heads-up panel for a BoxController run. It shows a torn paper backdrop, a
 * pause button, a progress count, an optional dossier button, a countdown clock, and either three
 * alarm lamps or a practice tag. Each drawing lambda reads ctl.frame.value, so every controller
 * frame repaints it, and ctl.wall is the shared time base for the backdrop blink, the intro
 * count-up and the lamp flash. Layout results flow back to the caller: the panel's bottom edge
 * goes through onBottom, and the lamp block's center goes into hudPos.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.game.poster
import com.soltazo.hushwork.game.typed
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.alarmLamp
import com.soltazo.hushwork.ui.cutPath
import com.soltazo.hushwork.ui.grain
import com.soltazo.hushwork.ui.paper
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.sin

@Composable
private fun Hud(
    ctl: BoxController,
    dossier: Boolean,
    hudPos: FloatArray,
    onBottom: (Int) -> Unit,
) {
    val s = ctl.session
    val tm = rememberTextMeasurer()
    Column(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { onBottom(it.boundsInRoot().bottom.toInt()) }
            .drawBehind {
                // Reading the frame state here subscribes this draw block to every frame, so the
                // blink keeps animating even when nothing else recomposes.
                @Suppress("UNUSED_VARIABLE") val repaint = ctl.frame.value
                // The alarm tint needs all three conditions: a timed run, the running phase, and
                // 10 or fewer seconds left.
                val alarm = s.spec.timed && ctl.seconds <= 10 && ctl.phase == Phase.RUNNING
                // The rectangle overhangs by 20 px on each side and 40 px above, so the cut edge
                // appears only along the bottom, which is raised by 4 dp.
                val rect = Rect(-20f, -40f, size.width + 20f, size.height - 4.dp.toPx())
                val cut = cutPath(rect, 3, 5.dp.toPx())
                // While the alarm is on, sin(wall / 120) flips sign every 120π, about 377 ms, so
                // the paper alternates between red and rust with a cycle of roughly 754 ms.
                paper(
                    cut, if (alarm && sin(ctl.wall / 120f) > 0f) Hush.red else Hush.rust,
                    6.dp.toPx(),
                )
                grain(rect, 3, Color.White, 0.06f)
            }
            .statusBarsPadding()
            .padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Top row: pause, progress count, dossier.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TagButton(Glyph.PAUSE, "Pause", { ctl.paused = true; ctl.letGo() }, size = 44.dp,
                background = Hush.cream, ink = Hush.night)
            // The count reads as hushedCount over the size of the session's finite collection.
            Text("${ctl.hushedCount} OF ${s.finite.size} OPEN", style = MaterialTheme.typography.labelMedium,
                color = Hush.night, modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                textAlign = TextAlign.Center, maxLines = 1)
            if (dossier) {
                // Both flags are set: almanac, and openedAlmanac as a record that it was opened.
                TagButton(Glyph.BOOK, "Open the dossier", { ctl.almanac = true; ctl.openedAlmanac = true },
                    size = 44.dp, sfx = Sfx.PAGE, background = Hush.mustard, ink = Hush.night)
            } else Spacer(Modifier.size(44.dp))
        }
        Gap(4.dp)
        // Countdown on the left; alarm lamps (or the practice tag) on the right.
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (s.spec.timed) "GUARDS BACK IN" else "NO GUARDS TONIGHT",
                    style = MaterialTheme.typography.labelMedium, color = Hush.night, maxLines = 1,
                )
                // Before the run starts, the clock counts up over the intro.
                Canvas(Modifier.fillMaxWidth().height(46.dp)) {
                    @Suppress("UNUSED_VARIABLE") val repaint = ctl.frame.value
                    // The intro fraction is clamped to between 0 and 1. For example, with introMs
                    // 2000, wall 500 and timeLeft 90000, t is 0.25 and the clock shows 22500.
                    val shownMs = if (!ctl.started) {
                        val t = (ctl.wall.toFloat() / ctl.introMs).coerceIn(0f, 1f)
                        (s.timeLeft * t).toLong()
                    } else s.timeLeft
                    // Untimed runs show a fixed placeholder in the smaller typed style instead of
                    // a clock.
                    val clock = if (s.spec.timed) {
                        tm.measure(fmt(shownMs), poster(48f, Hush.cream, 900))
                    } else tm.measure("--:--", typed(30f, Hush.cream))
                    // Setting y to the canvas height minus the text height pins the clock to the
                    // bottom of its 46 dp canvas.
                    drawText2(clock, Offset(0f, size.height - clock.size.height))
                }
            }
            // Runs with maxStrikes of 3 or less get the lamp block; higher limits show only the
            // practice tag. The loop always draws exactly three lamps.
            if (s.spec.maxStrikes <= 3) {
                Column(horizontalAlignment = Alignment.End) {
                    // The lamp block's root-space center is written into hudPos[0] and hudPos[1],
                    // so the caller's array needs at least two slots.
                    Canvas(Modifier.size(88.dp, 34.dp).onGloballyPositioned {
                        val b = it.boundsInRoot(); hudPos[0] = b.center.x; hudPos[1] = b.center.y
                    }) {
                        // Three alarm lamps; the latest strike's lamp flashes for 700 ms.
                        @Suppress("UNUSED_VARIABLE") val repaint = ctl.frame.value
                        // Three 24 dp cells at a 32 dp pitch span 24 + 2 × 32 = 88 dp, which
                        // exactly fills the canvas width.
                        val cell = 24.dp.toPx(); val pitch = cell + 8.dp.toPx()
                        for (i in 0 until 3) {
                            // Only the most recent strike time counts, and only lamp strikes − 1
                            // flashes. The flash fades linearly, so 350 ms after a strike it is
                            // 0.5. An empty struckAt map gives 0.
                            val flash = ctl.struckAt.values.maxOrNull()?.let {
                                val e = ctl.wall - it
                                if (e < 700L && i == s.strikes - 1) 1f - e / 700f else 0f
                            } ?: 0f
                            alarmLamp(
                                Rect(i * pitch, 0f, i * pitch + cell, size.height),
                                filled = i < s.strikes, flash = flash, seed = 5 + i,
                            )
                        }
                    }
                    Gap(4.dp)
                    Text("ALARMS", style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp),
                        color = Hush.night, maxLines = 1)
                }
            } else {
                Text("PRACTICE", Modifier.padding(bottom = 4.dp),
                    style = poster(20f, Hush.night, 900), maxLines = 1)
            }
        }
    }
}

/**
 * This is a thin wrapper that passes topLeft to drawText by name.
 */
private fun DrawScope.drawText2(
    layout: TextLayoutResult,
    topLeft: Offset,
) = drawText(layout, topLeft = topLeft)
