/*
 * Turns game values into display text: each strike reason into a phrase, each puzzle kind (or no
 * kind) into a crew tip, and a millisecond count into m:ss, all as pure functions with no shared
 * state.
 */

package com.soltazo.hushwork.ui.screens

import kotlin.ranges.coerceAtLeast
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
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import com.soltazo.hushwork.core.Side
import com.soltazo.hushwork.game.MechView
import com.soltazo.hushwork.game.heroSafe
import com.soltazo.hushwork.ui.grain
import com.soltazo.hushwork.ui.paperRect
import java.util.HashMap
import kotlin.math.min
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.soltazo.hushwork.game.poster
import com.soltazo.hushwork.game.typed
import com.soltazo.hushwork.ui.Gap
import com.soltazo.hushwork.ui.Glyph
import com.soltazo.hushwork.ui.TagButton
import com.soltazo.hushwork.ui.alarmLamp
import com.soltazo.hushwork.ui.cutPath
import com.soltazo.hushwork.ui.paper
import kotlin.math.sin
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.Dp
import com.soltazo.hushwork.core.Chain
import com.soltazo.hushwork.game.deskPhone
import com.soltazo.hushwork.ui.CutButton
import com.soltazo.hushwork.ui.Panel
import com.soltazo.hushwork.ui.Tag
import com.soltazo.hushwork.core.DryRunGuide
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.game.kindName
import com.soltazo.hushwork.ui.DossierCard
import kotlin.ranges.coerceIn
import androidx.compose.foundation.interaction.MutableInteractionSource
import com.soltazo.hushwork.ui.Display
import androidx.compose.ui.platform.testTag
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.ui.LocalSound
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextMeasurer
import android.view.View
import com.soltazo.hushwork.core.Session
import androidx.compose.ui.graphics.drawscope.withTransform
import com.soltazo.hushwork.audio.Haptic
import com.soltazo.hushwork.audio.Haptics
import com.soltazo.hushwork.ui.stampBox
import androidx.compose.ui.layout.LayoutCoordinates
import com.soltazo.hushwork.core.Mech
import com.soltazo.hushwork.core.Kind
import com.soltazo.hushwork.core.Why
import com.soltazo.hushwork.core.Cuckoo
import com.soltazo.hushwork.game.faceCasing

/** Why a strike happened, in plain words. */
fun whyText(w: Why): String = when (w) {
    // The when is used as a value and has no else branch, so adding a constant to the reason enum
    // stops compilation until it gets its phrase here.
    Why.WRONG_THREAD -> "cut the wrong wire"
    Why.KEY_TURNED -> "spun a dial that wanted a tap"
    Why.KEY_NOT_WOUND -> "tapped a dial that wanted spinning"
    Why.KEY_COUNT -> "let go of the dial on the wrong click"
    Why.WRONG_PIN -> "pressed a key out of order"
    Why.WRONG_TINE -> "pressed the wrong button"
    Why.WRONG_WORD -> "pulled the handle on the wrong word"
    Why.WALL -> "flew the drone into a laser"
    Why.WRONG_DAY -> "tuned to the wrong channel"
    Why.SPRING -> "let the camera wake up"
    Why.CUCKOO_WRONG -> "picked up the wrong line"
    Why.CUCKOO_LATE -> "let the phone ring out"
}

/** A short tip for the given puzzle kind, or a general one when there is none. */
fun tipFor(k: Kind?): String = when (k) {
    // A null kind gets the general tip, and the kind enum must stay fully covered, as for the
    // strike reasons above.
    null -> "Split the crew: one reads the casing, one reads the lock."
    Kind.THREADS -> "Count the wires first, then read only that section, top line down."
    Kind.KEY -> "Decide tap or spin before touching it. Count the clicks out loud."
    Kind.BARREL -> "Give each symbol a nickname, agree on them, then press."
    Kind.COMB -> "After an alarm the code column changes. Tell the crew to move over a column."
    Kind.WHEELS -> "Read one tumbler's six letters at a time and let the crew cross words out."
    Kind.MAZE -> "Find the plan by a sensor first. Then one square at a time, and wait for the next call."
    Kind.KNOCK -> "Watch the lamp: a long blink stays lit."
    Kind.MAINSPRING -> "Check the jammer whenever you pass it. A short hold buys a long time."
    Kind.CUCKOO -> "When the phone rings, say the card first; the crew needs the casing to answer."
}

/** m:ss from milliseconds (rounded up to the second). */
fun fmt(ms: Long): String {
    // Adding 999 before dividing rounds up: 1 ms gives 1 s and shows "0:01", 61000 ms gives 61 s
    // and "1:01". Negative input, such as -5000 giving -4, is clamped to 0 and shows "0:00".
    val s = ((ms + 999) / 1000).coerceAtLeast(0)
    // Minutes never roll over into hours: 3661 s shows "61:01".
    return "%d:%02d".format(s / 60, s % 60)
}

/*
 * Runs one round of play. A BoxController is built for the seed and spec, a per-frame loop
 * advances it, and the board, HUD, overlays and sheets are stacked over an office backdrop. Each
 * frame the loop steps the controller by the elapsed milliseconds and turns its one-shot flags
 * into particle effects placed from positions that layout callbacks store in remembered arrays.
 * Because of this, effects use the most recent layout, not one measured in the same frame. The
 * loop also reports an Outcome once, the first time the phase leaves RUNNING. The drawing and
 * layer blocks read ctl.frame.value so that they are invalidated when it changes.
 */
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
            spec = spec, seed = seed, sound = graph.sound, lesson = lesson,
            reduceMotion = reduce, shakeOn = save.settings.shake, quickStart = quick,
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
     * Keyed by board index and filled by Board; read by the loop to place hush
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
            office(ctl.wall, true, size.height * 0.9f, true, false)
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
                Board(ctl, rects, density)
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

/*
 * Fills the play screen's board area from one BoxController: the drawing lambdas read
 * ctl.frame.value so they re-run on each frame tick. When the phase is WON it draws the hero, eased
 * in over 900 ms. Otherwise it stacks the outgoing face (only during a turn), the current face and
 * an optional zoomed mechanism plate.
 */
@Composable
fun BoxWithConstraintsScope.Board(ctl: BoxController, rects: HashMap<Int, Rect>, density: Density) {
    val w = maxWidth
    // Victory: the paper-drawn hero, over the box.
    if (ctl.phase == Phase.WON) {
        // Remembered only inside the WON branch, so leaving that phase drops
        // the measurer.
        val tm = rememberTextMeasurer()
        Canvas(Modifier.fillMaxSize()) {
            // The value is unused; reading it makes the Canvas redraw whenever
            // frame changes.
            ctl.frame.value
            // k is the progress since endMs over 900 ms, clamped to 0..1; e.g.
            // 450 ms gives 0.5.
            val k = ((ctl.wall - ctl.endMs) / 900f).coerceIn(0f, 1f)
            // Cubic ease-out: k = 0.5 gives e = 1 - 0.125 = 0.875, so the hero
            // settles quickly and then slows.
            val e = 1f - (1f - k) * (1f - k) * (1f - k)
            // Anchored at the horizontal centre, 96% of the way down. The size
            // is the smaller of 78% of the width and 75% of the height, e.g.
            // min(312, 600) = 312 for a 400×800 area.
            heroSafe(Offset(size.width / 2, size.height * 0.96f), min(size.width * 0.78f, size.height * 0.75f), ctl.wall, e, tm, feetKind = ctl.session.facts.feet)
        }
    } else {
        // Turning faces.
        val from = ctl.turnFrom
        // The outgoing face exists only while a turn is in progress.
        if (from != null) {
            FaceView(ctl, from, rects, Modifier.fillMaxSize().graphicsLayer {
                ctl.frame.value
                // The outgoing face pivots on its right edge when d > 0 and on
                // its left otherwise. It rotates toward -90°·d, slides a full
                // width against d and fades to 60% opacity at t = 1.
                val t = ctl.turnT; val d = ctl.turnDir
                // The camera distance is scaled by the density so the
                // perspective looks alike on different screens.
                cameraDistance = 18f * density.density
                transformOrigin = TransformOrigin(if (d > 0) 1f else 0f, 0.5f)
                rotationY = -90f * t * d
                translationX = -size.width * t * d
                alpha = 1f - 0.4f * t
            })
        }
        val face = ctl.face
        FaceView(ctl, face, rects, Modifier.fillMaxSize().graphicsLayer {
            ctl.frame.value
            if (ctl.turnFrom != null) {
                // Uses 1 - turnT, so at turnT = 0 the incoming face is turned
                // 90° and one width away, and at turnT = 1 it lies flat in
                // place, pivoting on the edge opposite the outgoing face.
                val t = 1f - ctl.turnT; val d = ctl.turnDir
                cameraDistance = 18f * density.density
                transformOrigin = TransformOrigin(if (d > 0) 0f else 1f, 0.5f)
                rotationY = 90f * t * d
                translationX = size.width * t * d
            }
            // While a zoom is open the face fades to 10%, e.g. zoomT = 0.5
            // gives alpha 0.55.
            alpha = if (ctl.zoom != null) 1f - 0.9f * ctl.zoomT else 1f
        })
        // Zoomed mechanism plate.
        ctl.zoom?.let { ch ->
            val wmClear = w / 40f * 2.4f
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(bottom = wmClear)
                    .graphicsLayer {
                        ctl.frame.value
                        val t = ctl.zoomT
                        // Quadratic ease-out. The scale grows from 0.86 to 1
                        // while alpha follows t linearly, e.g. t = 0.5 gives e
                        // = 0.75 and a scale of 0.965.
                        val e = 1f - (1f - t) * (1f - t)
                        alpha = t
                        scaleX = 0.86f + 0.14f * e
                        scaleY = 0.86f + 0.14f * e
                    }
                    .drawBehind {
                        // u is one fortieth of the plate width and sets the
                        // two size arguments of paperRect.
                        val u = size.width / 40f
                        val full = Rect(0f, 0f, size.width, size.height)
                        paperRect(full, Hush.safe, 0x4D, u * 0.8f, u * 0.25f)
                        grain(full, 0x4D, Color.White, 0.045f)
                    }
                    .padding(10.dp)
            ) {
                MechView(ctl, ch, true, Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * One face of the box: its casing drawn behind, and its two slots stacked between the rails. A tap
 * on a mechanism leans in on it; each mechanism's bounds go into [rects] for the hush bursts.
 */
@Composable
private fun FaceView(ctl: BoxController, side: Side, rects: HashMap<Int, Rect>, modifier: Modifier) {
    val tm = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        // The casing's unit is a fortieth of the face width; the rails are four units tall.
        val u = maxWidth / 40f
        val rail = u * 4f
        Box(Modifier.fillMaxSize().drawBehind { drawBehindFaceCasing(ctl, side, tm, rail, this) })
        Column(Modifier.fillMaxSize().padding(start = u * 1.6f, end = u * 1.6f, top = rail, bottom = rail + u * 2.4f)) {
            for (slot in 0..1) {
                val m = ctl.session.at(side, slot)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    if (m != null) MechView(ctl, m, false, Modifier.fillMaxSize()
                        .onGloballyPositioned { captureMechBounds(m, side, ctl, rects, it) }
                        .clickable { ctl.lean(m) })
                }
            }
        }
    }
}

/*
 * Draws the in-game heads-up panel for a BoxController run. It shows a torn paper backdrop, a
 * pause button, a progress count, an optional dossier button, a countdown clock, and either three
 * alarm lamps or a practice tag. Each drawing lambda reads ctl.frame.value, so every controller
 * frame repaints it, and ctl.wall is the shared time base for the backdrop blink, the intro
 * count-up and the lamp flash. Layout results flow back to the caller: the panel's bottom edge
 * goes through onBottom, and the lamp block's center goes into hudPos.
 */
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
                    drawTextAt(clock, Offset(0f, size.height - clock.size.height))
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
internal fun DrawScope.drawTextAt(
    layout: TextLayoutResult,
    topLeft: Offset,
) = drawText(layout, topLeft = topLeft)

/*
 * Shows a panel over the play screen only while the session has a cuckoo, ctl.cuckooOpen is true
 * and the phase is RUNNING. The panel's slide-and-fade is worked out from how much ctl.wall has
 * advanced past ctl.cuckooAt. The layer and the canvas both read ctl.frame, so they are recomputed
 * on every frame tick. The two buttons pass LEFT or RIGHT to ctl.chain.
 */
// Panel that drops in from the top while the phone is ringing.
@Composable
private fun PhoneDrop(ctl: BoxController, topPad: Dp) {
    // With no cuckoo in the session nothing is drawn; past this line cuckoo is non-null for the
    // token and charge used below.
    val cuckoo = ctl.session.cuckoo ?: return
    // Any phase other than RUNNING hides the panel even if cuckooOpen is still true.
    if (!ctl.cuckooOpen || ctl.phase != Phase.RUNNING) return
    Box(
        contentAlignment = Alignment.TopCenter,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 22.dp, end = 22.dp, top = topPad + 8.dp),
    ) {
        Panel(
            color = Hush.night3,
            seed = 33,
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .graphicsLayer {
                    ctl.frame.value // re-run each frame tick
                    // t is the entry progress from 0 to 1; 150 units after cuckooAt gives t = 0.5,
                    // negative elapsed clamps to 0, and anything past 300 clamps to 1.
                    val t = ((ctl.wall - ctl.cuckooAt) / 300f).coerceIn(0f, 1f)
                    // Quadratic ease-out, so t = 0.5 gives e = 0.75 and the motion slows as it
                    // settles.
                    val e = 1f - (1f - t) * (1f - t)
                    // Starts 140dp above its resting place and reaches 0 at e = 1; at e = 0.75 it
                    // sits 35dp up.
                    translationY = -140.dp.toPx() * (1f - e)
                    alpha = e
                },
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("THE PHONE IS RINGING", style = MaterialTheme.typography.labelMedium, color = Hush.mustard)
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(132.dp),
                ) {
                    ctl.frame.value
                    val w = size.width
                    val h = size.height
                    // charge is cuckoo.left divided by 22000, so left = 11000 gives 0.5; no clamp
                    // is applied here.
                    deskPhone(
                        c = Offset(w / 2, h * 0.72f),
                        w = h * 0.95f,
                        ringing = true,
                        token = cuckoo.token,
                        frac = cuckoo.left.toFloat() / Cuckoo.WINDOW,
                        t = ctl.wall,
                    )
                }
                // Both buttons have weight 1f, so they split the row width equally after the 12dp
                // gap.
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CutButton(
                        "Left line",
                        { ctl.chain(Chain.LEFT) },
                        Modifier.weight(1f),
                        color = Hush.cream,
                        sfx = Sfx.CHAIN,
                    )
                    CutButton(
                        "Right line",
                        { ctl.chain(Chain.RIGHT) },
                        Modifier.weight(1f),
                        color = Hush.cream,
                        sfx = Sfx.CHAIN,
                    )
                }
            }
        }
    }
}

/*
 * Draws the play screen's bottom bar from a BoxController's state. The bar keeps no state of its
 * own: it reads zoom, phase, face and session.mechs from ctl, and its buttons call back into ctl
 * through lean and turn.
 */
/**
 * Bottom bar of the play screen: a step-back button while zoomed in; otherwise,
 * while the game is running, turn buttons around the current face's name and a
 * row of marks, one per face.
 */
@Composable
private fun BottomBar(ctl: BoxController) {
    // The height is fixed at 76dp, so the bar keeps the same size whichever branch below is shown.
    // SpaceBetween pushes the turn buttons to the edges and centres the face label and marks
    // between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Zoom is checked before phase, so while zoomed the turn controls stay hidden even when
        // the game is running.
        if (ctl.zoom != null) {
            CutButton(
                "Step back",
                onClick = { ctl.lean(null) },
                glyph = Glyph.BACK,
                color = Hush.cream,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // When the view is not zoomed and the phase is anything other than RUNNING, the row is
            // left empty.
            if (ctl.phase == Phase.RUNNING) {
                // Turning left passes -1 to ctl.turn and turning right passes 1.
                TagButton(
                    Glyph.LEFT,
                    "Turn the safe left",
                    sfx = Sfx.TURN,
                    onClick = { ctl.turn(-1) },
                )
                // One mark per face: the current face in mustard, faces with no
                // active mechanism left lit teal, the rest dark.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Tag(
                        when (ctl.face) {
                            Side.FRONT -> "THE DOOR"
                            Side.BACK -> "THE BACK"
                            Side.LEFT -> "LEFT SIDE"
                            Side.RIGHT -> "RIGHT SIDE"
                        },
                    )
                    Gap(6.dp)
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Marks appear in Side.entries declaration order.
                        for (side in Side.entries) {
                            // The current face's mark is drawn at 11dp and the others at 8dp.
                            val size = if (side == ctl.face) 11.dp else 8.dp
                            Box(
                                Modifier
                                    .size(size)
                                    .drawBehind {
                                        // A face is open only when none of its mechanisms is
                                        // non-needy, unhushed and in a non-negative slot. For
                                        // example, a face whose only mechanisms are needy counts
                                        // as open. The check is computed inside drawBehind, once
                                        // for each mark.
                                        val open =
                                            ctl.session.mechs
                                                .none { it.side == side && !it.kind.needy && !it.hushed && it.slot >= 0 }
                                        drawRect(
                                            if (side == ctl.face) {
                                                // The current face's mark is mustard whether or not
                                                // that face is open.
                                                Hush.mustard
                                            } else if (open) {
                                                Hush.tealLamp
                                            } else {
                                                Hush.night3
                                            },
                                        )
                                    },
                            )
                        }
                    }
                }
                TagButton(
                    Glyph.RIGHT,
                    "Turn the safe right",
                    sfx = Sfx.TURN,
                    onClick = { ctl.turn(1) },
                )
            }
        }
    }
}

/*
 * Shows a pulsing camera label on the left or right edge when a spring warning points at a side
 * the player is not viewing, with the side chosen from the difference between enum ordinals.
 */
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

/*
 * Draws two overlays for the play screen from a BoxController's state. StrikeNote shows a tilted
 * red paper stamp naming an alarm kind and its reason, and Coach picks one hint for the player and
 * shows it in a DossierCard. Each one returns early and draws nothing when it has nothing to show.
 */
@Composable
private fun StrikeNote(ctl: BoxController, topPad: Dp) {
    // With no strike note pending, the composable emits nothing.
    val note = ctl.strikeNote ?: return
    val (kind, reason) = note
    // The stamp sits topPad plus 6dp below the top, so a topPad of 40dp places it at 46dp.
    Box(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = topPad + 6.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            Modifier.graphicsLayer {
                // Reads the frame state so the layer follows it
                ctl.frame.value
                // Tilts the stamp 2 degrees counterclockwise.
                rotationZ = -2f
            }
                .drawBehind { paperRect(Rect(0f, 0f, size.width, size.height), Hush.red, 12, 3.dp.toPx()) }
                .padding(horizontal = 18.dp, vertical = 9.dp)
        ) {
            Text(
                "ALARM  ${kindName(kind).uppercase()}\nyou ${whyText(reason)}",
                color = Hush.cream, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

@Composable
private fun Coach(ctl: BoxController, modifier: Modifier) {
    val z = ctl.zoom
    // The first matching branch wins. A zoomed lock that is already hushed skips the two guide
    // branches and gets the "Lock opened!" text. A null result from any branch, such as before the
    // game starts, ends the composable through the return below.
    val text = when {
        !ctl.started -> null
        z is Threads && !z.hushed -> DryRunGuide.wires(z, ctl.openedAlmanac)
        z is WindingKey && !z.hushed -> DryRunGuide.dial(z, ctl.openedAlmanac)
        z != null && z.hushed -> "Lock opened! Return to the safe and choose the remaining lock."
        // This text shows only while the player has neither turned nor leaned. Once either is
        // true, the last branch shows progress, such as "2 of 3 locks opened."
        !ctl.turned && !ctl.leaned ->
            "Swipe sideways or use the arrows to turn the safe. The serial plate is on the back. Then return to the front and tap a lock."
        else ->
            "Tap an unopened lock. Use the folder at the top right to read its rules. " +
                "${ctl.hushedCount} of ${ctl.session.finite.size} locks opened."
    } ?: return
    // The card is capped at 460dp wide, so it does not stretch across wide screens.
    DossierCard(modifier.widthIn(max = 460.dp), false) {
        Text(
            text,
            color = Hush.night,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp)
        )
    }
}

/*
 * Shows the job card over the play area until the controller reports the run has started. The
 * card's alpha, scale and tilt are computed inside a graphics layer from the controller's wall
 * clock and intro length, so it animates frame by frame. The card lists the title and, for timed
 * specs, when guards return.
 */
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

/*
 * Draws a full-screen pause overlay: a dimmed backdrop that absorbs taps, with a centred card
 * showing the chapter, the title, a fixed message and three buttons. The composable keeps no game
 * state of its own. Each button only calls the lambda the caller passed in, so resuming,
 * restarting or leaving is decided by the caller. Being private, it can only be used from within
 * this file.
 */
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
            color = Hush.night2,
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

/*
 * Hosts the almanac reader in a full-screen drawer whose panel begins below a top inset chosen by
 * the caller.
 */
// Lays out the almanac reader over a cream background, offset from the top by a padding.
@Composable
private fun DossierDrawer(topPad: Dp, onClose: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // Padding comes before background, so the top strip stays unpainted and cream fills only
        // the area beneath.
        Box(
            Modifier.fillMaxSize().padding(top = topPad).background(Hush.cream)
        ) {
            // Closing is left entirely to the reader through onClose.
            AlmanacReader(Modifier.fillMaxSize(), onClose)
        }
    }
}

/*
 * Shows the end-of-round result overlay for a `BoxController`: a dimmed full-screen layer with a
 * dossier card that drops in and settles. The card then shows either a win verdict with time,
 * nudge and hint tallies, or a loss note. The drop animation takes its time from `ctl.wall`,
 * measured against the value captured when the overlay first composes, and reads `ctl.frame` so
 * the layer is redrawn as frames advance. Haptics and a sound fire once per outcome through
 * `LaunchedEffect`, and the buttons hand control back through the `onRetry`, `onNext` and
 * `onLeave` callbacks.
 */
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
    val stamped = remember { mutableStateOf(false) }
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
                ResultsDossierCard(won, s, title, hasNext, onNext, onRetry, onLeave, ctl, sound, view, tm, start, stamped)
            }
        }
    }
}

/*
 * Builds the dossier card shown on the results screen after a job ends, reading the outcome from
 * the Session and the won flag. The heading, the outcome lines and the buttons all switch on won,
 * and the buttons also depend on hasNext. A Canvas in the middle hands its drawing to
 * stampResult, passing the controller, sound, view, start time, text measurer and the shared
 * stamped state.
 */
// Contents of the dossier card on the results screen: the report heading, the outcome
// summary, the alarm line or tip, and the follow-up action buttons.
@Composable
private fun BoxScope.ResultsDossierCard(
    won: Boolean, s: Session, title: String, hasNext: Boolean,
    onNext: () -> Unit, onRetry: () -> Unit, onLeave: () -> Unit,
    ctl: BoxController, sound: Sound, view: View,
    tm: TextMeasurer, start: Long, stamped: MutableState<Boolean>
) {
    Column(
        Modifier.padding(vertical = 24.dp, horizontal = 24.dp),
        Arrangement.Top, Alignment.CenterHorizontally,
    ) {
        // A won job gets a plain heading; a lost one shows a case heading that includes the
        // session's facts.serial.
        Text(
            if (won) "JOB REPORT" else "POLICE REPORT  CASE " + s.facts.serial,
            Modifier.padding(horizontal = 24.dp), Hush.red, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            title.uppercase(), color = Hush.night,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge,
        )

        Gap(6.dp)

        Box(Modifier.fillMaxWidth().height(110.dp), Alignment.Center) {
            // remember keeps the same draw lambda across recompositions until ctl, sound, view,
            // won or tm changes; inside it, this is the Canvas DrawScope that stampResult
            // receives.
            Canvas(Modifier.fillMaxSize(), onDraw = remember(ctl, sound, view, won, tm) {
                {
                    stampResult(ctl, start, sound, view, stamped, won, tm, this)
                }
            })
        }

        if (won) {
            // Timed jobs report the remaining time formatted by fmt, while untimed jobs get the
            // practice line instead.
            Text(
                if (s.spec.timed) "Out with " + fmt(s.timeLeft) + " to spare." else "Practice run, no guards.",
                color = Hush.night,
                style = MaterialTheme.typography.titleMedium,
            )
            // Zero and one strike have their own wording; any other count is spelled out, so 2
            // strikes reads "2 alarms. Close one."
            Text(
                when (s.strikes) {
                    0 -> "Not a single alarm."
                    1 -> "One alarm. Nobody came."
                    else -> "" + s.strikes + " alarms. Close one."
                },
                color = Color(0xFF5A4F42),
                style = MaterialTheme.typography.titleMedium,
            )
        } else {
            val c = s.cause
            // A cause that is not midnight must carry a why, because the !! throws on null.
            // Otherwise the open locks are counted: finite.size 5 and solved 3 give "2 of 5 locks
            // still shut."
            Text(
                if (c != null && !c.midnight) "Third alarm: you " + whyText(c.why!!) + "."
                else "The guards came back with " + (s.finite.size - s.solved) + " of " + s.finite.size + " locks still shut.",
                color = Hush.night, textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            Gap(8.dp)
            // tipFor gets null when the session has no cause.
            Text(
                tipFor(c?.by), color = Color(0xFF5A4F42), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Gap(20.dp)
        // When the job was won and a next one exists, the primary button advances. Otherwise it
        // retries, labelled by the outcome.
        if (won && hasNext) CutButton("Next job", onNext, Modifier.fillMaxWidth(), primary = true, glyph = Glyph.PLAY)
        else CutButton(if (won) "Another job" else "Run it again", onRetry, Modifier.fillMaxWidth(), primary = true, glyph = Glyph.RETRY)
        Gap(12.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Again only appears when the primary button is Next job, so a retry is always on
            // screen. With weight 1f, The board shares the row evenly or fills it alone.
            if (won && hasNext) CutButton(
                "Again", onRetry, Modifier.weight(1f), color = Hush.night,
                ink = Hush.cream, glyph = Glyph.RETRY,
            )
            CutButton("The board", onLeave, Modifier.weight(1f), color = Hush.night,
                ink = Hush.cream, glyph = Glyph.LEDGER,
            )
        }
    }
}

/*
 * Draws a delayed stamp animation from the controller's wall time: after a fixed pause past
 * endedAt, the stamp shrinks from double size while fading in, and a shared flag limits the sound
 * and haptic to a single firing.
 */
// Draws the result stamp and the result text on the results canvas; the stamp sound and
// haptic fire once, when the stamp first appears.
private fun stampResult(c: BoxController, endedAt: Long, snd: Sound?, view: View,
    played: MutableState<Boolean>, won: Boolean, tm: TextMeasurer, d: DrawScope) {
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
                stampBox(center, layout.size.width + 28.dp.toPx(),
                    layout.size.height + 6.dp.toPx(), 0f, color.copy(alpha = alpha))
                drawTextAt(layout, Offset(center.x - layout.size.width / 2f,
                    center.y - layout.size.height / 2f))
            }
        }
    }
}

/*
 * Two drawing and layout helpers for the play screen: one paints a face's casing into a DrawScope
 * from controller state, the other stores a mechanism's root-space bounds by id in a shared map.
 */
/** Renders casing details behind the face; the frame is read so the drawing depends on it. */
private fun drawBehindFaceCasing(
    ctl: BoxController,
    face: Side,
    measure: TextMeasurer,
    rail: Dp,
    drawScope: DrawScope,
) {
    ctl.frame.value
    // The cell size is one fortieth of the canvas width, so an 800 px canvas gives 20 px cells.
    // The label size is converted from Dp with the scope's density.
    drawScope.faceCasing(
        side = face,
        facts = ctl.session.facts,
        t = ctl.wall,
        u = drawScope.size.width / 40f,
        tm = measure,
        rail = drawScope.run { rail.toPx() },
    )
}

/** Records root-space bounds for mechanisms on the currently active face. */
private fun captureMechBounds(
    mech: Mech?,
    face: Side,
    ctl: BoxController,
    registry: HashMap<Int, Rect>,
    coords: LayoutCoordinates,
) {
    // Only the active face writes. A repeated id overwrites its earlier entry, and entries from
    // other faces are left in the map.
    if (mech != null && face == ctl.face) registry[mech.id] = coords.boundsInRoot()
}
