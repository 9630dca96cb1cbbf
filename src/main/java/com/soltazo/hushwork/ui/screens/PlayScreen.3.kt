/*
 * Renders the play screen: a top row with a menu link and a "Next" readout from the controller,
 * above a box area that turns taps and edge presses into BoxController calls. One remembered
 * BoxController holds all game state, and the drawing lambdas read ctl.frame.value so they re-run
 * on each frame tick. When the phase is WON it draws the hero, eased in over 900 ms. Otherwise it
 * stacks the outgoing face (only during a turn), the current face and an optional zoomed mechanism
 * plate. The box's window bounds, captured on layout, gate every gesture, so taps before the first
 * layout are ignored.
 */
package com.soltazo.hushwork.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.soltazo.hushwork.core.Phase
import com.soltazo.hushwork.core.Side
import com.soltazo.hushwork.game.BoxController
import com.soltazo.hushwork.game.MechView
import com.soltazo.hushwork.game.heroSafe
import com.soltazo.hushwork.ui.grain
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import java.util.HashMap
import kotlin.math.min

@Composable
fun PlayScreen(onMenu: () -> Unit, onSandbox: () -> Unit, onStats: () -> Unit = {}) {
    // remember keeps this single controller across recompositions; it is also the pointerInput
    // key, so the gesture coroutine restarts only if the instance changes.
    val ctl = remember { BoxController() }
    val density = LocalDensity.current
    // Null until the box is first positioned; both gesture handlers do nothing while it is null.
    var cellRect by remember { mutableStateOf<Rect?>(null) }
    var hudRect by remember { mutableStateOf<Rect?>(null) }
    var recorded by remember { mutableStateOf(false) }
    var hudBottomPx by remember { mutableIntStateOf(0) }
    // The same map instance is passed to both FaceView calls, so the outgoing and current faces
    // share it.
    val rects = remember { HashMap<Int, Rect>() }

    Box(Modifier.fillMaxSize().background(Hush.paper)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    // Keep the controls clear of the status bar / display cutout.
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top))
                    .padding(horizontal = 20.dp, vertical = 14.dp)
                    .onGloballyPositioned { hudRect = it.boundsInWindow() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The controller is reset before navigating away, so returning to this screen
                // starts from the reset state.
                Text("← menu", modifier = Modifier.clickable { ctl.reset(); onMenu() })
                Spacer(Modifier.weight(1f))
                Text("Next  ${ctl.toBreed()}")
            }

            BoxWithConstraints(Modifier.fillMaxSize()) {
                BoxWithConstraints(
                    Modifier
                        .fillMaxSize()
                        .onGloballyPositioned { cellRect = it.boundsInWindow() }
                        .pointerInput(ctl) {
                            // onPress runs when a press begins and onTap when it completes as a
                            // tap, so one tap inside an edge band can reach both onEdge and onTap.
                            detectTapGestures(onTap = { off ->
                                cellRect?.let { r ->
                                    ctl.board.inverse(off, r)?.let { ctl.onTap(it.first, it.second) }
                                }
                            }, onPress = { off ->
                                cellRect?.let { v ->
                                    val m = v.height * 0.09f
                                    // The edge band is 9% of the box height on every side, e.g. 72
                                    // px for an 800 px box. The sides are tested west, east,
                                    // north, south, so a corner press resolves to west or east.
                                    if (off.x < v.left + m) ctl.onEdge(Side.WEST)
                                    else if (off.x > v.right - m) ctl.onEdge(Side.EAST)
                                    else if (off.y < v.top + m) ctl.onEdge(Side.NORTH)
                                    else if (off.y > v.bottom - m) ctl.onEdge(Side.SOUTH)
                                }
                            })
                        }
                        .semantics { contentDescription = "box" },
                    content = {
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
                                heroSafe(Offset(size.width / 2, size.height * 0.96f), min(size.width * 0.78f, size.height * 0.75f), ctl.wall, e, tm, feet = ctl.session.facts.feet)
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
                )
            }
        }
    }
}
