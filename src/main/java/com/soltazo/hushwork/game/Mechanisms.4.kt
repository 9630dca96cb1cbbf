/*
 * Draws the paper-style puzzle mechanisms and works out their layouts from the canvas size. Each
 * geometry function scales from a unit u, which is one twentieth of the shorter side, so the
 * layouts keep their proportions at any size. The draw functions rebuild their geometry from the
 * current DrawScope size and then paint it with the paper helpers. They read state from the
 * mechanism and controller: which pins are down, which tine is lit or pressed, and stage progress.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import com.soltazo.hushwork.core.Bow
import com.soltazo.hushwork.core.ChimeComb
import com.soltazo.hushwork.core.PinBarrel
import com.soltazo.hushwork.core.Tine
import com.soltazo.hushwork.ui.grain
import com.soltazo.hushwork.ui.paper
import com.soltazo.hushwork.ui.paperDisc
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** The knob shapes, drawn as paper with a dark dimple. */
private fun DrawScope.knob(b: Bow, c: Offset, r: Float, col: Color) {
    // Every Bow branch builds into the one path p, so the shared paper and dimple calls at the end
    // apply to whichever shape was made.
    val p = Path()
    when (b) {
        Bow.HEART -> {
            p.moveTo(c.x, c.y + r * 0.8f)
            p.cubicTo(c.x - r * 1.4f, c.y - r * 0.1f, c.x - r * 0.6f, c.y - r * 1.05f, c.x, c.y - r * 0.42f)
            p.cubicTo(c.x + r * 0.6f, c.y - r * 1.05f, c.x + r * 1.4f, c.y - r * 0.1f, c.x, c.y + r * 0.8f)
            p.close()
        }
        // Three circles of radius 0.5r sit 0.45r from the centre, at -90°, 30° and 150°, so the
        // lobes overlap.
        Bow.CLOVER -> for (k in 0 until 3) {
            val a = -PI / 2 + 2 * PI * k / 3
            p.addOval(
                Rect(
                    Offset(c.x + r * 0.45f * cos(a).toFloat(), c.y + r * 0.45f * sin(a).toFloat()),
                    r * 0.5f,
                )
            )
        }
        Bow.CRESCENT -> {
            val a = Path().apply { addOval(Rect(c, r)) }
            // Named b2 so it does not shadow the Bow parameter b. This smaller circle (0.78r) is
            // shifted right and up, and subtracting it leaves a crescent.
            val b2 = Path().apply { addOval(Rect(Offset(c.x + r * 0.45f, c.y - r * 0.3f), r * 0.78f)) }
            p.addPath(Path.combine(PathOperation.Difference, a, b2), Offset.Zero)
        }
        Bow.STAR -> {
            // Ten vertices, 36° apart, starting straight up, alternate between an outer radius of
            // 1.1r and an inner radius of 0.5r, giving five points.
            for (k in 0 until 10) {
                val a = -PI / 2 + PI * k / 5
                val rr = if (k % 2 == 0) r * 1.1f else r * 0.5f
                val pt = Offset(c.x + rr * cos(a).toFloat(), c.y + rr * sin(a).toFloat())
                if (k == 0) p.moveTo(pt.x, pt.y) else p.lineTo(pt.x, pt.y)
            }
            p.close()
        }
    }
    paper(p, col, r * 0.14f)
    // The dimple has radius 0.16r and is the knob colour pushed 35% toward black.
    drawCircle(lerp(col, Color.Black, 0.35f), r * 0.16f, c)
}

/** Plate and pin rects for the barrel. */
private fun barrelGeo(w: Float, h: Float): BarrelGeo {
    // For w=400 and h=300: u=15, the plate is (36,57,364,267), and s=min(164,105)*0.8=84. The pins
    // are 84-wide squares whose centres sit ±48.72 and ±47.04 from the plate centre. Index order
    // is top-left, top-right, bottom-left, bottom-right.
    val u = min(w, h) / 20f
    val plate = Rect(2.4f * u, 3.8f * u, w - 2.4f * u, h - 2.2f * u)
    val s = min(plate.width / 2f, plate.height / 2f) * 0.8f
    val pins = (0..3).map { i ->
        Rect(
            Offset(
                plate.center.x + (if (i % 2 == 0) -1 else 1) * s * 0.58f,
                plate.center.y + (if (i < 2) -1 else 1) * s * 0.56f,
            ),
            s / 2f,
        )
    }
    return BarrelGeo(plate, pins)
}

private fun DrawScope.drawKeypad(m: PinBarrel, u: Float) {
    val g = barrelGeo(size.width, size.height)
    // Because of that index order, pins 0 and 3 bound all four pins, and the backing pads them by
    // 0.9u. The grain below covers the same rect.
    paperRect(
        Rect(g.pins[0].left - u * 0.9f, g.pins[0].top - u * 0.9f,
            g.pins[3].right + u * 0.9f, g.pins[3].bottom + u * 0.9f),
        Hush.steelDeep, 700, u * 0.4f, u * 0.2f,
    )
    grain(
        Rect(g.pins[0].left - u * 0.9f, g.pins[0].top - u * 0.9f,
            g.pins[3].right + u * 0.9f, g.pins[3].bottom + u * 0.9f),
        700, Color.White, 0.06f,
    )
    for (i in g.pins.indices) {
        val r = g.pins[i]
        // m.down and m.pins are read by pin index, so each must hold at least four entries.
        val down = m.down[i]
        // A pressed face shifts right and down and loses its lift, so it looks pushed in.
        val face = if (down) r.translate(u * 0.35f, u * 0.5f) else r
        paperRect(face, if (down) Hush.creamDeep else Hush.cream, 710 + i,
            if (down) 0f else u * 0.5f, u * 0.15f)
        // The glyph is a square 0.7 pin-widths wide, centred on the face.
        glyph(
            m.pins[i].toInt(),
            Offset(face.center.x - (r.width * 0.7f) / 2f, face.center.y - (r.width * 0.7f) / 2f),
            r.width * 0.7f,
            if (down) Hush.night.copy(0.4f) else Hush.night,
        )
        if (down) {
            // A teal lamp marks a pressed pin.
            paperDisc(Offset(face.right - u * 0.9f, face.top + u * 0.9f), u * 0.38f,
                Hush.tealLamp, 720 + i, 0f)
        }
    }
}

private fun combGeo(w: Float, h: Float): CombGeo {
    // For w=400 and h=300: u=15, spacing=77.5, the xs are 83.75, 161.25, 238.75 and 316.25, y=159
    // and r=27.9.
    val u = min(w, h) / 20f
    val startX = 3f * u
    val span = w - 6f * u
    val spacing = span / 4
    return CombGeo(
        List(4) { startX + (it + 0.5f) * spacing },
        spacing, h * 0.53f,
        min(spacing * 0.36f, h * 0.2f),
    )
}

private fun DrawScope.drawPanel(m: ChimeComb, ctl: BoxController, u: Float) {
    val g = combGeo(size.width, size.height)
    paperRect(
        Rect(2f * u, g.y - g.r * 1.7f, size.width - 2f * u, g.y + g.r * 1.7f),
        Hush.night3, 800, u * 0.4f, u * 0.2f,
    )
    val pressed = ctl.tinePressed[m.id]
    for ((i, x) in g.xs.withIndex()) {
        val t = m.layout[i]
        val lit = m.lit == t
        // A press fades linearly over 300 of ctl.wall and only affects its own tine. For example,
        // 150 after the press gives pr=0.5 and a drop of 0.15u.
        val pr = pressed?.takeIf { it.first == t && ctl.wall - it.second < 300 }
            ?.let { 1f - (ctl.wall - it.second) / 300f } ?: 0f
        // on is the larger of lit and pressed. It blends the disc from a dim colour toward a
        // bright one.
        val on = maxOf(if (lit) 1f else 0f, pr)
        val c = Offset(x, g.y + pr * u * 0.3f)
        if (on > 0f) {
            // Lit or pressed tines get a soft glow.
            drawCircle(tineColor(t).copy(alpha = 0.4f * on), g.r * 1.7f, c)
        }
        paperDisc(c, g.r,
            lerp(lerp(tineColor(t), Hush.night, 0.55f), lerp(tineColor(t), Color.White, 0.25f), on),
            810 + i, if (pr > 0f) u * 0.1f else u * 0.4f, // lower lift while pressed
        )
        tineShape(t, c, g.r * 0.38f, if (on > 0f) Hush.night else lerp(tineColor(t), Color.White, 0.3f))
    }
    // Stage pips under the panel, teal for each stage done.
    val n = m.melody.size
    // When hushed, every pip is teal. Otherwise stage counts from 1, so only earlier stages show
    // as done.
    val done = if (m.hushed) n else m.stage - 1
    for (k in 0 until n) {
        paperDisc(
            Offset(size.width / 2 + (k - (n - 1) / 2f) * u * 1.5f, g.y + g.r * 2.4f),
            u * 0.36f, if (k < done) Hush.tealLamp else Hush.night3, 830 + k, u * 0.1f,
        )
    }
}

private fun wheelsGeo(w: Float, h: Float): WheelsGeo {
    val u = min(w, h) / 20f
    // The latch is at least 3u wide. The area leaves room for it plus a gap.
    val latchW = maxOf(w * 0.13f, 3f * u)
    val area = Rect(2.2f * u, 3.8f * u, w - latchW - 3.2f * u, h - u * 2.4f)
    val dw = area.width / 5f
    // Wheel height is capped at 2.4 column widths and centred vertically. Each of the five columns
    // is inset by 7% on each side.
    val dh = min(area.height, dw * 2.4f)
    val top = area.top + (area.height - dh) / 2f
    return WheelsGeo(
        List(5) { i -> Rect(area.left + i * dw + dw * 0.07f, top, area.left + (i + 1) * dw - dw * 0.07f, top + dh) },
        Rect(w - latchW - u * 2.2f, area.top, w - u * 2.2f, area.bottom),
    )
}
