/*
 * Runs one round of play. A BoxController is built for the seed and spec, a per-frame loop
 * advances it, and the board, HUD, overlays and sheets are stacked over an office backdrop. Each
 * frame the loop steps the controller by the elapsed milliseconds and turns its one-shot flags
 * into particle effects placed from positions that layout callbacks store in remembered arrays.
 * Because of this, effects use the most recent layout, not one measured in the same frame. The
 * loop also reports an Outcome once, the first time the phase leaves RUNNING. The drawing and
 * layer blocks read ctl.frame.value so that they are invalidated when it changes.
 */
package com.soltazo.hushwork.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.AppGraph
import com.soltazo.hushwork.QaHook
import com.soltazo.hushwork.audio.Bed
import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.core.BoxSpec
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.data.SaveData
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.game.office
import com.soltazo.hushwork.ui.LocalReduceMotion
import com.soltazo.hushwork.ui.theme.Hush

/** What the play screen reports back when the round resolves. */
data class Outcome(val won: Boolean, val bankedSeconds: Int, val strikes: Int, val wits: Int)

@Composable
fun PlayScreen(
    graph: AppGraph,
    save: SaveData,
    title: String,
    chapter: String,
    spec: BoxSpec,
    seed: Long,
    lesson: Boolean,
    quick: Boolean,
    hasNext: Boolean,
    onFinish: (Outcome) -> Unit,
    onRetry: () -> Unit,
    onNext: () -> Unit,
    onLeave: () -> Unit,
) {
    val reduce = LocalReduceMotion.current
    /**
     * The controller is rebuilt only when seed or spec changes, so reduce, lesson, quick and the
     * shake setting are read only when it is created.
     */
    val ctl = remember(seed, spec) {
        BoxController(
            spec = spec, seed = seed, sound = graph.sound, tutorial = lesson,
            reduceMotion = reduce, shakeOn = save.settings.shake, quick = quick,
        )
    }
    val view = LocalView.current
    /**
     * Reassigned on every recomposition so the controller always holds the current view.
     */
    ctl.view = view

    /**
     * Keyed to ctl, so a new controller can report its own Outcome.
     */
    var recorded by remember(ctl) { mutableStateOf(false) }
    /**
     * Filled through Hud's hudPos argument and used by the loop as the origin of the strike
     * effect.
     */
    val hudPos = remember { floatArrayOf(0f, 0f) }
    var hudBottomPx by remember { mutableIntStateOf(0) }
    val faceRect = remember { FloatArray(4) } // left, top, right, bottom in root
    /**
     * Keyed by board index and filled by boxWithConstraintsContent; read by the loop to place hush
     * particles.
     */
    val rects = remember(ctl) { HashMap<Int, Rect>() }

    // Start the round's music bed at full volume.
    DisposableEffect(ctl) {
        graph.sound.bed(Bed.BOX)
        graph.sound.duck(1f)
        // On leaving, the controller is released and the ducking is set back to full volume.
        onDispose {
            ctl.letGo()
            graph.sound.duck(1f)
        }
    }

    // Frame loop.
    LaunchedEffect(ctl) {
        // QA hook: wait for the deal, then force a win or a loss.
        QaHook.take()?.let { want ->
            while (!ctl.started) { withFrameMillis { ctl.step(16) } }
            // Any hook value other than "win" passes false.
            ctl.qa(want == "win")
        }
        // Seeded with a real frame time so the first dt covers one frame, not the whole clock
        // value.
        var last = withFrameMillis { it }
        while (true) {
            val now = withFrameMillis { it }
            // Pause a running round when the app goes to the background.
            if (!graph.foreground && !ctl.paused && ctl.phase == Phase.RUNNING) {
                ctl.paused = true
                ctl.letGo()
            }
            // For example, frames at 1000 and 1016 ms give a dt of 16.
            val dt = now - last
            last = now
            ctl.step(dt)
            ctl.tickUnzoom()
            // The effect floor sits 10 px above the board's bottom edge; before the first layout
            // faceRect is all zeros, which gives -10.
            ctl.fx.floor = faceRect[3] - 10f
            // Event → particles at the right spot.
            ctl.hushBurst?.let { idx ->
                rects[idx]?.let { r -> ctl.fx.hush(r.center, ctl.pxUnit) }
                // Cleared even when no rect is stored for idx, so a missing rect drops the burst
                // instead of retrying it.
                ctl.hushBurst = null
            }
            if (ctl.strikeBurst) {
                // The flag is cleared before the effect, so each strike bursts once.
                ctl.strikeBurst = false
                ctl.fx.strike(Offset(hudPos[0], hudPos[1]), ctl.pxUnit)
            }
            if (ctl.winBloom) {
                ctl.winBloom = false
                // With reduce motion on, the flag is still consumed but no bloom is drawn.
                if (!reduce) {
                    // The bloom sits at the board's centre: for left 0 and right 400, cx is 200.
                    val cx = (faceRect[0] + faceRect[2]) / 2
                    val cy = (faceRect[1] + faceRect[3]) / 2
                    ctl.fx.bloom(Offset(cx, cy), ctl.pxUnit)
                }
            }
            // Lost: play the strike sting once, half a second after the end.
            if (ctl.phase == Phase.LOST && !ctl.midnightBurstDone && ctl.wall - ctl.endMs > 500L) {
                ctl.midnightBurstDone = true
                graph.sound.play(Sfx.STRIKE, 0.9f)
            }
            // Round resolved → record once.
            if (ctl.phase != Phase.RUNNING && !recorded) {
                recorded = true
                // timeLeft is reported as bankedSeconds and session.solved as wits.
                onFinish(Outcome(ctl.phase == Phase.WON, ctl.session.timeLeft, ctl.session.strikes, ctl.session.solved))
            }
        }
    }

    BackHandler {
        // Back closes the topmost layer first: the results screen leaves, then the almanac, then
        // the zoom; otherwise it toggles pause.
        when {
            ctl.showResult -> onLeave()
            ctl.almanac -> ctl.almanac = false
            ctl.zoom != null -> ctl.lean(null)
            else -> { ctl.paused = !ctl.paused; ctl.letGo() }
        }
    }

    val density = LocalDensity.current
    /**
     * Set on every composition: at density 2.5, 8dp gives a pxUnit of 20 px.
     */
    ctl.pxUnit = with(density) { 8.dp.toPx() }

    // ── layout
    Box(Modifier.fillMaxSize().background(Hush.night)) {
        // The office backdrop behind the board.
        Canvas(Modifier.fillMaxSize()) {
            office(this, ctl.wall, true, size.height * 0.9f, true, false)
        }

        Column(
            Modifier.fillMaxSize().navigationBarsPadding()
                .graphicsLayer { ctl.frame.value; if (ctl.shakeMs > 0) {
                    // k grows with shakeMs and is capped at 1.5: 320 ms gives 1, and 480 ms or
                    // more gives 1.5, so the sway is at most 10.5dp sideways and 4.5dp vertically.
                    val k = ctl.shakeMs / 320f
                    translationX = kotlin.math.sin(ctl.wall / 22f) * 7.dp.toPx() * k.coerceAtMost(1.5f)
                    translationY = kotlin.math.sin(ctl.wall / 31f) * 3.dp.toPx() * k.coerceAtMost(1.5f)
                } },
        ) {
            // The dossier is offered in lesson rounds or when the benchAlmanac setting is on.
            Hud(ctl, dossier = lesson || save.settings.benchAlmanac,
                hudPos = hudPos, onBottom = { hudBottomPx = it })

            // The board takes the remaining height.
            BoxWithConstraints(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)
                    .padding(top = 10.dp)
                    .onGloballyPositioned { c ->
                        val b = c.boundsInRoot()
                        // Stored in root coordinates and refreshed on each placement, for the
                        // loop's floor and bloom centre.
                        faceRect[0] = b.left; faceRect[1] = b.top; faceRect[2] = b.right; faceRect[3] = b.bottom
                    }
                    // A horizontal swipe past 56dp turns the box, unless zoomed in.
                    .pointerInput(ctl) {
                        // The drag total resets at each drag start; a leftward swipe (negative ax)
                        // calls turn(1) and a rightward one calls turn(-1).
                        var ax = 0f
                        detectHorizontalDragGestures(
                            onDragStart = { ax = 0f },
                            onDragEnd = { if (kotlin.math.abs(ax) > 56.dp.toPx() && ctl.zoom == null) ctl.turn(if (ax < 0) 1 else -1) },
                            onHorizontalDrag = { _, d -> ax += d },
                        )
                    }
                    // Intro: the board slides up and fades in until the round starts.
                    .graphicsLayer { ctl.frame.value; if (!ctl.started) {
                        // t reaches 1 at 45% of introMs, and e eases out quadratically: at t 0.5,
                        // e is 0.75, so the board sits 0.225 of its height lower; alpha is full
                        // from t one third.
                        val t = (ctl.wall / (ctl.introMs * 0.45f)).coerceIn(0f, 1f)
                        val e = 1f - (1f - t) * (1f - t)
                        translationY = (1f - e) * size.height * 0.9f
                        alpha = (t * 3f).coerceAtMost(1f)
                    } },
            ) {
                boxWithConstraintsContent(ctl, rects, density)
            }

            // Coaching line during a running lesson round.
            if (lesson && ctl.phase == Phase.RUNNING) {
                Coach(ctl, Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 14.dp, vertical = 4.dp))
            }

            BottomBar(ctl)
        }

        // Board flashes + timer-panic overlays under the event layer.
        Canvas(Modifier.fillMaxSize()) {
            ctl.frame.value
            if (ctl.strikeFlashMs > 0) {
                // The red vignette fades in step with strikeFlashMs, reaching 0.45 alpha at 420
                // ms.
                drawRect(Brush.radialGradient(listOf(Color.Transparent, Hush.red.copy(alpha = 0.45f * ctl.strikeFlashMs / 420f)), center, size.maxDimension * 0.7f))
            }
            // Pulse red in the last 10 seconds of a timed round.
            if (ctl.phase == Phase.RUNNING && ctl.started &&
                ctl.session.spec.timed && ctl.seconds <= 10
            ) {
                // Beat alpha swings between 0.02 and 0.22.
                val beat = 0.12f + 0.10f * kotlin.math.sin(ctl.wall / 160f)
                drawRect(Brush.radialGradient(listOf(Color.Transparent, Hush.red.copy(alpha = beat)), center, size.maxDimension * 0.75f))
            }
            // Lost: darken the screen and sweep red and blue lights in from the sides.
            if (ctl.phase == Phase.LOST) {
                // The darkening ramps in over the 600 ms after endMs.
                val k = ((ctl.wall - ctl.endMs) / 600f).coerceIn(0f, 1f)
                // tide runs from 0 to 1, or stays at 0.5 with reduce motion on; the red wedge
                // widens as tide rises and the blue wedge as it falls, so the two alternate.
                val tide = if (reduce) 0.5f else 0.5f + 0.5f * kotlin.math.sin(ctl.wall / 170f)
                drawRect(Hush.night.copy(alpha = 0.35f * k))
                val red = Path().apply {
                    moveTo(0f, 0f); lineTo(size.width * (0.35f + 0.25f * tide), 0f)
                    lineTo(size.width * (0.05f + 0.20f * tide), size.height); lineTo(0f, size.height); close()
                }
                val blue = Path().apply {
                    moveTo(size.width, 0f); lineTo(size.width * (0.4f + 0.25f * (1f - tide)), 0f)
                    lineTo(size.width * (0.75f + 0.20f * (1f - tide)), size.height); lineTo(size.width, size.height); close()
                }
                drawPath(red, Hush.red.copy(alpha = 0.45f * k * (0.6f + 0.4f * tide)))
                drawPath(blue, Hush.police.copy(alpha = 0.5f * k * (0.6f + 0.4f * (1f - tide))))
            }
        }
        // Particles + the phone + notes, above everything.
        val dropTop = if (hudBottomPx > 0) with(density) { hudBottomPx.toDp() } else 156.dp
        // Particle effects.
        Canvas(Modifier.fillMaxSize()) {
            ctl.frame.value
            ctl.fx.draw(this)
        }
        PhoneDrop(ctl, dropTop)
        SpringTab(ctl)
        if (ctl.strikeNote != null && ctl.phase == Phase.RUNNING) StrikeNote(ctl, dropTop)

        // Round intro.
        Intro(ctl, title, spec)

        // Bench manual / dossier drawer.
        if (ctl.almanac) DossierDrawer(topPad = dropTop, onClose = { ctl.almanac = false })

        // The sheet shows only while running, so a round that ends while paused drops the sheet
        // even though paused stays true.
        if (ctl.paused && ctl.phase == Phase.RUNNING) {
            PauseSheet(title, chapter, onResume = { ctl.paused = false }, onRetry = onRetry,
                onLeave = onLeave)
        }

        if (ctl.showResult) {
            Results(ctl, title, hasNext, onRetry, onNext, onLeave)
        }
    }
}
