/*
 * Draws two puzzle mechanisms on a Compose canvas. The maze renderer reads the maze state and the
 * controller's wall clock, with its per-id bump and move timestamps, to draw the tray, grid, goal,
 * jewels, a fading wall flash and an eased, flinching drone. The drone's rotors spin from that
 * same clock. The knock-lock geometry helper splits the canvas into an upper area, a knob, a
 * bottom strip and a pin.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import com.soltazo.hushwork.core.BearingMaze
import com.soltazo.hushwork.core.Dir
import com.soltazo.hushwork.core.Trays
import com.soltazo.hushwork.ui.paperDisc
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.PI
import kotlin.math.min

// --- BearingMaze ------------------------------------------------------------

private fun DrawScope.drawGrid(m: BearingMaze, ctl: BoxController, u: Float) {
    // Every later position comes from g: tray bounds and the cell size g.s.
    val g = mazeGeo(size.width, size.height)
    val t = g.tray; val tray = Trays.all[m.tray]
    // tray
    paperRect(Rect(t.left - u * 0.6f, t.top - u * 0.6f, t.right + u * 0.6f, t.bottom + u * 0.6f),
        Color(0xFF16201F), 1000, u * 0.4f, u * 0.20f)

    // grid
    for (k in 0..6) {
        // Each pass draws one vertical and one horizontal line, so k = 0..6 gives seven lines per
        // axis, g.s apart.
        drawLine(Hush.tealLamp.copy(alpha = 0.12f), Offset(t.left + k * g.s, t.top), Offset(t.left + k * g.s, t.bottom), strokeWidth = u * 0.08f)
        drawLine(Hush.tealLamp.copy(alpha = 0.12f), Offset(t.left, t.top + k * g.s), Offset(t.right, t.top + k * g.s), strokeWidth = u * 0.08f)
    }
    
    // goal
    val gr = g.cell(m.goal)
    paperRect(Rect(gr.left + g.s * 0.14f, gr.top + g.s * 0.14f, gr.right - g.s * 0.14f, gr.bottom - g.s * 0.14f), Hush.mustard, 1001, u * 0.20f, u * 0.05f)
    // The three stripes sit at 0.32, 0.50 and 0.68 of the cell height, inside the goal plate's
    // 0.14 inset.
    for (k in 1..3) drawLine(Hush.mustardDeep, Offset(gr.left + g.s * 0.22f, gr.top + g.s * (0.14f + k * 0.18f)), Offset(gr.right - g.s * 0.22f, gr.top + g.s * (0.14f + k * 0.18f)), strokeWidth = g.s * 0.05f)

    // jewels
    for (j0 in tray.jewels) {
        val j = j0.toInt(); val c = g.cell(j).center
        drawCircle(Hush.red.copy(alpha = 0.3f), g.s * 0.40f, c)
        // The seed offset by cell index gives each jewel its own paper texture.
        paperDisc(c, g.s * 0.24f, Hush.red, 1010 + j, u * 0.15f)
        drawCircle(Color(0xFFFF9A8A), g.s * 0.08f, Offset(c.x - g.s * 0.06f, c.y - g.s * 0.06f))
    }

    // bump flash, shown for 900 ms after a wall hit
    val bt = ctl.bumpAt[m.id]?.let { v -> (ctl.wall - v).takeIf { it < 900 } }
    val bd = m.bumped
    if (bt != null && bd != null) {
        val r = g.cell(m.ball)
        // The flash fades linearly; at bt = 450 ms the alpha factor is 0.5.
        val a = 1f - bt / 900f
        // Only the wall struck flashes, and it shows across the whole wall face
        val (p1, p2) = when (bd) {
            // Each direction maps to the matching edge of the ball's cell rectangle.
            Dir.N -> r.topLeft to Offset(r.right, r.top)
            Dir.S -> Offset(r.left, r.bottom) to r.bottomRight
            Dir.W -> r.topLeft to Offset(r.left, r.bottom)
            Dir.E -> Offset(r.right, r.top) to r.bottomRight
        }
        drawLine(Hush.red.copy(alpha = a * 0.35f), p1, p2, strokeWidth = g.s * 0.22f, cap = StrokeCap.Round)
        drawLine(Color(0xFFFF8A7A).copy(alpha = a), p1, p2, strokeWidth = g.s * 0.06f, cap = StrokeCap.Round)
    }

    // ball (eased toward its cell; flinching from a bump) with the drone
    val from = ctl.ballFrom[m.id]
    val target = g.cell(m.ball).center
    // The slide lasts 170 ms from the previous cell; at 85 ms the blend is ease(0.5).
    val base = if (from != null && ctl.wall - from.second < 170) {
        val et = ease((ctl.wall - from.second) / 170f)
        val a = g.cell(from.first).center
        Offset(a.x + (target.x - a.x) * et, a.y + (target.y - a.y) * et)
    } else target
    // The flinch moves along the bump direction by up to 0.14 of a cell. It follows sin(π·bt/260),
    // which peaks at 130 ms and returns to zero at 260 ms.
    val ballPos = if (bt != null && bd != null && bt < 260) Offset(base.x + bd.dx * g.s * 0.14f * kotlin.math.sin(bt / 260f * PI.toFloat()), base.y + bd.dy * g.s * 0.14f * kotlin.math.sin(bt / 260f * PI.toFloat())) else base
    // A hushed maze hides the drone, but the flash still draws.
    if (!m.hushed) drone(ballPos, g.s * 0.42f, ctl.wall)
}

/** The propeller drone: paper-and-wire, four rotors kept turning by the wall clock. */
private fun DrawScope.drone(c: Offset, r: Float, t: Long) {
    drawCircle(Hush.shadow, r * 0.9f, Offset(c.x + r * 0.15f, c.y + r * 0.25f))
    // arms + rotors
    listOf(-1f to -1f, 1f to -1f, -1f to 1f, 1f to 1f).forEach { (sx, sy) ->
        val rc = Offset(c.x + sx * r * 0.62f, c.y + sy * r * 0.62f)
        drawLine(Hush.steelDeep, c, rc, strokeWidth = r * 0.16f)
        drawCircle(Hush.cream.copy(alpha = 0.22f), r * 0.38f, rc)
        // spinning blades
        val a = ((t * 0.9f) % 360f)
        withTransform({ rotate(a, rc) }) {
            drawLine(Hush.cream.copy(alpha = 0.7f), Offset(rc.x - r * 0.34f, rc.y), Offset(rc.x + r * 0.34f, rc.y), strokeWidth = r * 0.07f)
        }
    }
    paperDisc(c, r * 0.36f, Hush.cream, 1100, r * 0.06f)
    drawCircle(Hush.mustard, r * 0.14f, c)
}

// --- KnockLock ---------------------------------------------------------------

private fun knockGeo(w: Float, h: Float): KnockGeo {
    val u = min(w, h) / 20f
    // The strip runs along the bottom edge, leaving room on the right for the pin.
    val stripH = min(h * 0.28f, u * 6.5f)
    // With those numbers the strip spans x 48 to 198.5 and y 626 to 756. The right margin reserves
    // 1.15·stripH for the pin.
    val strip = Rect(u * 2.4f, h - u * 2.2f - stripH, w - u * 2.6f - stripH * 1.15f, h - u * 2.2f)
    // The pin is a square centred level with the strip, to its right
    val pin = Rect(Offset(w - u * 2.4f - stripH * 0.55f, strip.center.y), stripH * 0.52f)
    val mic = Rect(u * 2.4f, u * 3.8f, w - u * 2.4f, strip.top - u * 1.4f)
    // The knob sits inside the upper area, toward its right side.
    val knob = Offset(mic.right - mic.width * 0.22f, mic.top + mic.height * 0.42f)
    return KnockGeo(mic, knob, strip, pin)
}
