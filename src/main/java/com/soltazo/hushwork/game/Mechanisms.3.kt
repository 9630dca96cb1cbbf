/*
 * Draws two mechanism scenes on a Compose canvas. One is threads strung between two steel pegs;
 * the other is a winding key's dial. Each draw function reads its game model (`Threads` or
 * `WindingKey`) for what to show, and `MechUi` for the moments when things happened and for live
 * input such as twist and the pointer trail. Animations come from the gap between `wall` (in
 * milliseconds) and those stored moments, so redrawing with a later `wall` advances them. Sizes
 * scale from the unit `u` or from the dial radius.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import com.soltazo.hushwork.core.Finish
import com.soltazo.hushwork.core.Silk
import com.soltazo.hushwork.core.Tell
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.ui.paper
import com.soltazo.hushwork.ui.paperDisc
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private fun DrawScope.drawWires(m: Threads, st: MechUi, wall: Long, u: Float) {
    val (bx, fx) = pegX(size.width, size.height)
    val n = m.threads.size
    // steel posts at both pegs
    listOf(bx, fx).forEachIndexed { ei, x ->
        paperRect(
            Rect(x - u * 1.3f, u * 2.6f, x + u * 1.3f, size.height - u * 1.8f),
            Hush.steelDeep, 300 + ei, u * 0.3f, u * 0.12f,
        )
        drawRect(Hush.steel, Offset(x - u * 0.9f, u * 2.9f), Size(u * 1.8f, size.height - u * 5f))
    }
    // The stroke is kept at least 3 px wide, so threads stay visible when `u` is small.
    val thick = max(u * 0.7f, 3f)
    for (i in 0 until n) {
        val y = threadY(size.width, size.height, n, i)
        val th = m.threads[i]
        val col = silkColor(th.silk)
        // The curve's control point sits at `y + 2*sag`, and a quadratic curve passes through the
        // average of its ends and twice its control point, so the middle of the thread dips by
        // exactly `sag`.
        val sag = u * 0.6f
        if (!m.cut[i]) {
            val path = Path().apply {
                moveTo(bx, y)
                quadraticTo((bx + fx) / 2f, y + sag * 2f, fx, y)
            }
            // The shadow is drawn first and offset down-right, so the coloured thread covers it
            // and only an edge shows.
            translate(u * 0.25f, u * 0.35f) {
                drawPath(path, Hush.shadow, style = Stroke(thick, cap = StrokeCap.Butt))
            }
            drawPath(path, col, style = Stroke(thick, cap = StrokeCap.Butt))
            // gloss: a thin white line along the thread
            drawPath(
                path, Color.White.copy(alpha = if (th.silk == Silk.SOOT) 0.12f else 0.28f),
                style = Stroke(thick * 0.22f),
            )
            if (th.bead) {
                // Beads sit at 34%, 44% or 54% of the span, chosen by `i % 3`, so tags on
                // neighbouring threads don't stack.
                val bL = bx + (fx - bx) * (0.34f + (i % 3) * 0.10f)
                // `tt` runs from -1 at the left peg to 1 at the right peg. The curve's x is linear
                // in its parameter, so `sag*(1-tt²)` is its exact drop there. At 34% span, `tt` is
                // -0.32 and the drop is about 0.90·sag.
                val tt = (bL - (bx + fx) / 2f) / ((fx - bx) / 2f)
                val bSag = sag * (1f - tt * tt)
                val cxB = bL; val cyB = y + bSag
                drawLine(Hush.night, Offset(cxB, cyB), Offset(cxB + u * 0.5f, cyB + u * 1.2f), u * 0.12f)
                val tag = Path().apply {
                    moveTo(cxB - u * 0.4f, cyB + u * 1.1f)
                    lineTo(cxB + u * 1.6f, cyB + u * 0.9f)
                    lineTo(cxB + u * 1.9f, cyB + u * 1.9f)
                    lineTo(cxB + u * 1.5f, cyB + u * 2.6f)
                    lineTo(cxB - u * 0.2f, cyB + u * 2.7f)
                    close()
                }
                paper(tag, Hush.manila, u * 0.2f)
                drawCircle(Hush.night.copy(alpha = 0.6f), u * 0.18f, Offset(cxB + u * 0.10f, cyB + u * 1.5f))
            }
        } else {
            // Cut progress is the time since `cutAt[i]` over 380 ms, clamped to 0..1. With no
            // stored time it falls back to 1000 ms ago, so it shows fully settled. A cut time
            // later than `wall` gives 0.
            val ageM = (((wall - (st.cutAt[i] ?: (wall - 1000))) / 380f).coerceIn(0f, 1f))
            val e = ease(ageM)
            for ((x0, dir) in listOf(bx to 1f, fx to -1f)) {
                // Each loose end starts out reaching a quarter of the span inward. It shrinks to
                // 0.1375 span and drops by 3u as the ease reaches 1.
                val tip = Offset(x0 + dir * (fx - bx) * 0.25f * (1f - e * 0.45f), y + u * 3f * e + u * 0.3f)
                val path = Path().apply {
                    moveTo(x0, y)
                    quadraticTo(x0 + (fx - bx) * dir * 0.15f, y + u * 0.2f, tip.x, tip.y)
                }
                drawPath(path, col, style = Stroke(thick, cap = StrokeCap.Butt))
                drawLine(Hush.mustard, tip, Offset(tip.x + dir * u * 0.45f, tip.y + u * 0.35f), thick * 0.45f, cap = StrokeCap.Round)
            }
        }
        // brass discs where the thread meets each peg
        for (x in listOf(bx, fx)) {
            paperDisc(Offset(x, y), u * 0.62f, Hush.brass, 400 + i, u * 0.12f)
            drawLine(Hush.goldDeep, Offset(x - u * 0.35f, y), Offset(x + u * 0.35f, y), u * 0.14f)
        }
    }
    // the comet tail
    val pts = st.trail.filter { wall - it.second < 220L }
    for (k in 1 until pts.size) {
        val a = 1f - (wall - pts[k].second) / 220f
        drawLine(
            Hush.cream.copy(alpha = a * 0.9f), pts[k - 1].first, pts[k].first,
            strokeWidth = u * 0.35f * a + 1f, cap = StrokeCap.Round,
        )
    }
}

// Center and radius of the winding key's dial for the given canvas size.
private fun keyGeo(w: Float, h: Float): KeyGeo =
    KeyGeo(Offset(w / 2f, h * 0.60f), min(w * 0.22f, h * 0.24f))

private fun finishColor(f: Finish): Color = when (f) {
    Finish.BRASS -> Hush.brass
    Finish.SILVER -> Hush.steel
    Finish.VERMILION -> Hush.wireRed
    Finish.INDIGO -> Hush.wireBlue
}

private fun tellColor(t: Tell): Color = when (t) {
    Tell.AMBER -> Hush.amber
    Tell.ROSE -> Hush.pink
    Tell.TEAL -> Hush.tealLamp
    Tell.WHITE -> Hush.white
}

/** Draws the winding key's dial: click markers, word plate, turning knob and TELL lamp. */
private fun DrawScope.drawDial(m: WindingKey, st: MechUi, wall: Long, u: Float, tm: TextMeasurer) {
    val g = keyGeo(size.width, size.height)
    val c = g.c; val r = g.r
    // A half-sine nudge peaks at 18° 190 ms after a quarter event and is gone by 380 ms. A
    // negative `quarterAt` means there is none.
    val qTw = if (st.quarterAt >= 0 && wall - st.quarterAt < 380L)
        sin((wall - st.quarterAt) / 380f * PI.toFloat()) * 18f else 0f
    // The angle in degrees: 40° per click, plus the live twist converted from radians, plus the
    // nudge. For example, 2 clicks with 0.5 rad of twist gives about 108.6°.
    val turned = m.clicks * 40f + Math.toDegrees(st.twist.toDouble()).toFloat() + qTw

    // the nine click markers around the dial
    for (k in 0 until 9) {
        // The markers step 30° from -120° to 120°. Screen y points down, so negative angles fall
        // above the centre. Marker k is lit once `clicks` exceeds k.
        val ang = (k * 30.0 - 120.0) * PI / 180
        val p = Offset(c.x + r * 1.32f * cos(ang).toFloat(), c.y + r * 1.32f * sin(ang).toFloat())
        paperDisc(p, r * 0.07f, if (k < m.clicks) Hush.mustard else Hush.night3, 500 + k, r * 0.02f)
    }

    safeDial(c, r * 1.12f, turned, tm, Hush.night3)
    // the word plate: cream, gold-edged
    val plate = Rect(c.x - r * 0.44f, c.y + r * 0.36f, c.x + r * 0.44f, c.y + r * 0.62f)
    paperRect(plate, Hush.cream, 580, r * 0.02f, r * 0.01f)
    drawRect(Hush.goldDeep, plate.topLeft, plate.size, style = Stroke(r * 0.025f))
    textAt(tm, m.word.name, poster(r * 0.17f / density, Hush.night, 900), plate.center)
    // the knob on its bow, rotated to the current turn
    withTransform({ rotate(turned, c) }) {
        knob(m.bow, c, r * 0.28f, finishColor(m.finish))
    }

    // the TELL lamp: dark until the key has clicked or is being wound
    val wc = Offset(c.x, c.y - r * 1.78f)
    // A twist of 0.05 rad or less while held doesn't light the lamp.
    val lit = m.clicks > 0 || (m.held && st.twist > 0.05f)
    val tc = tellColor(m.tell)
    val lamp = Rect(wc.x - r * 0.62f, wc.y - r * 0.20f, wc.x + r * 0.62f, wc.y + r * 0.20f)
    // The halo is drawn before the lamp plate, so the plate covers its middle.
    if (lit) drawCircle(tc.copy(alpha = 0.35f), r * 0.70f, wc)
    paperRect(lamp, if (lit) tc else Hush.night3, 600, r * 0.05f, r * 0.02f)
    if (lit) textAt(tm, m.tell.name, typed(r * 0.13f / density, Hush.night), wc)
}
