/*
 * Draws the game's scenery into a Compose DrawScope: palette lookups, text styles, vector glyphs,
 * seal and bolt marks, a rotating dial, the safe seen from the front, an office backdrop, torch
 * light, wall recesses, one casing side at a time and a ringing desk phone. Each routine takes a
 * centre or rectangle plus one size unit and places every offset as a fraction of that unit, so
 * changing the unit scales the whole piece. Larger pictures are built from the small ones, the
 * safe's door reusing the pinstripe border and the dial. Textured pieces pass a small integer seed
 * to paper, paperDisc or paperRect. Motion comes only from the Long t passed in, and no function
 * keeps state between calls.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.soltazo.hushwork.core.Arc
import com.soltazo.hushwork.core.Badge
import com.soltazo.hushwork.core.BadgeMark
import com.soltazo.hushwork.core.Circ
import com.soltazo.hushwork.core.Facts
import com.soltazo.hushwork.core.Feet
import com.soltazo.hushwork.core.Glyphs
import com.soltazo.hushwork.core.Ln
import com.soltazo.hushwork.core.Poly
import com.soltazo.hushwork.core.Side
import com.soltazo.hushwork.core.Silk
import com.soltazo.hushwork.core.Tine
import com.soltazo.hushwork.core.Token
import com.soltazo.hushwork.ui.cutPath
import com.soltazo.hushwork.ui.grain
import com.soltazo.hushwork.ui.paper
import com.soltazo.hushwork.ui.paperDisc
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import com.soltazo.hushwork.ui.theme.Poster
import com.soltazo.hushwork.ui.theme.Typewriter

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/* ─────────────── colours ─────────────── */
fun silkColor(s: Silk) = when (s) {
    // The when is used as a value, so it must cover every Silk; a new Silk value will not compile
    // until it is given a colour here.
    Silk.SAFFRON -> Hush.wireYellow
    Silk.CRIMSON -> Hush.wireRed
    Silk.INDIGO -> Hush.wireBlue
    Silk.IVORY -> Hush.wireWhite
    Silk.SOOT -> Hush.wireBlack
    Silk.VERDIGRIS -> Hush.wireGreen
}

/**
 * SAFFRON, VERDIGRIS and INDIGO reuse the wire colours that silkColor gives the silks of the same
 * names, while ROSE maps to pink.
 */
fun tineColor(t: Tine) = when (t) {
    Tine.SAFFRON -> Hush.wireYellow
    Tine.ROSE -> Hush.pink
    Tine.VERDIGRIS -> Hush.wireGreen
    Tine.INDIGO -> Hush.wireBlue
}

/* ─────────────── styles ─────────────── */
fun poster(size: Float, color: Color, w: Int = 900) = TextStyle(
    color = color, fontSize = size.sp, fontWeight = FontWeight(w), fontFamily = Poster,
)

/**
 * Same sp sizing as poster, but in the typewriter family at the default weight; every caller
 * divides its pixel size by density first.
 */
fun typed(size: Float, color: Color) = TextStyle(
    color = color, fontSize = size.sp, fontFamily = Typewriter,
)

/** Draws [s] centred on [c]. */
fun DrawScope.textAt(tm: TextMeasurer, s: String, style: TextStyle, c: Offset) {
    // The text is measured first so half its laid-out width and height can be subtracted, which
    // puts c at the middle of the text box instead of its top-left corner.
    val l = tm.measure(s, style)
    drawText(l, topLeft = Offset(c.x - l.size.width / 2f, c.y - l.size.height / 2f))
}

/* ─────────────── glyph renderer ─────────────── */
fun DrawScope.glyph(i: Int, topLeft: Offset, s: Float, color: Color) {
    // P turns shape coordinates into pixels as topLeft + (x·s, y·s); with s = 40, a point at (0.5,
    // 0.5) lands 20 px right of and 20 px below topLeft.
    val ox = topLeft.x
    val oy = topLeft.y
    // Stroke width is 9.5% of s and is shared by lines, outlined circles, arcs and outlined
    // polygons, so every part of a glyph has the same weight.
    val sw = s * 0.095f
    val st = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    fun P(x: Float, y: Float) = Offset(ox + x * s, oy + y * s)
    Glyphs.shape(i).forEach { prim ->
        when (prim) {
            is Ln -> drawLine(color, P(prim.x1, prim.y1), P(prim.x2, prim.y2), sw, cap = StrokeCap.Round)
            is Circ -> {
                val center = P(prim.cx, prim.cy)
                // The radius is in the same units as the positions, so it is also multiplied by s;
                // the fill flag chooses a solid disc or a ring.
                if (prim.fill) drawCircle(color, prim.r * s, center)
                else drawCircle(color, prim.r * s, center, style = st)
            }
            is Arc -> drawArc(
                color, prim.start, prim.sweep, false,
                topLeft = P(prim.cx - prim.r, prim.cy - prim.r),
                size = Size(prim.r * 2f * s, prim.r * 2f * s), style = st,
            )
            is Poly -> {
                val path = Path()
                var k = 0
                // pts is a flat list read two values at a time as x, y, so it must have an even
                // length; the first pair starts the path and each later pair extends it.
                while (k < prim.pts.size) {
                    val p = P(prim.pts[k], prim.pts[k + 1])
                    if (k == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                    k += 2
                }
                // Without closed the path stays open, and when it is not filled it draws as a
                // stroked chain with round ends.
                if (prim.closed) path.close()
                if (prim.fill) drawPath(path, color) else drawPath(path, color, style = st)
            }
        }
    }
}

/**
 * Each tine gets its own outline as well as its own colour: circle, triangle, square or diamond,
 * all sized from r around c.
 */
fun DrawScope.tineShape(t: Tine, c: Offset, r: Float, color: Color) {
    when (t) {
        Tine.ROSE -> drawCircle(color, r, c)
        Tine.SAFFRON -> {
            val p = Path().apply {
                // The apex is 1.05r above c and the 2.1r-wide base only 0.8r below it, so the
                // triangle is not vertically centred on c.
                moveTo(c.x, c.y - r * 1.05f)
                lineTo(c.x + r * 1.05f, c.y + r * 0.8f)
                lineTo(c.x - r * 1.05f, c.y + r * 0.8f)
                close()
            }
            drawPath(p, color)
        }
        Tine.VERDIGRIS -> {
            // The square's side is 1.7r, a little less than the circle's 2r diameter.
            drawRect(color, Offset(c.x - r * 0.85f, c.y - r * 0.85f), Size(r * 1.7f, r * 1.7f))
        }
        Tine.INDIGO -> {
            val p = Path().apply {
                // The diamond is 2.3r tall and 2r wide.
                moveTo(c.x, c.y - r * 1.15f); lineTo(c.x + r * 1.0f, c.y)
                lineTo(c.x, c.y + r * 1.15f); lineTo(c.x - r * 1.0f, c.y); close()
            }
            drawPath(p, color)
        }
    }
}

/* ─── stencilled seal marks ─── */
fun DrawScope.sealMark(b: Badge, c: Offset, r: Float, color: Color) {
    // Shared stroke for ANCHOR's outlined arc and ring: 16% of r with round caps and joins.
    val st = Stroke(r * 0.16f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (b) {
        Badge.ROSE -> for (k in 0 until 5) {
            // Five petals of radius 0.30r sit on a ring of radius 0.36r, starting straight up and
            // stepping 72°; neighbouring centres are only about 0.42r apart, so the petals overlap
            // into one rosette.
            val a = -PI / 2.0 + k * 2.0 * PI / 5.0
            drawCircle(
                color, r * 0.30f,
                Offset(c.x + r * 0.36f * cos(a).toFloat(), c.y + r * 0.36f * sin(a).toFloat()),
            )
        }
        Badge.MOON -> {
            val path = Path().apply { addOval(Rect(c, r * 0.55f)) }
            val cut = Path().apply { addOval(Rect(Offset(c.x + r * 0.28f, c.y - r * 0.12f), r * 0.48f)) }
            // Subtracting a 0.48r disc shifted 0.28r right and 0.12r up from a 0.55r disc leaves a
            // crescent that opens towards the upper right.
            drawPath(Path.combine(PathOperation.Difference, path, cut), color)
        }
        Badge.ANCHOR -> {
            drawLine(color, Offset(c.x, c.y - r * 0.5f), Offset(c.x, c.y + r * 0.5f), r * 0.16f, cap = StrokeCap.Round)
            // drawArc measures clockwise from three o'clock, so the span from 20° to 160° is the
            // lower part of an ellipse r wide and 0.75r tall, forming the anchor's arms.
            drawArc(color, 20f, 140f, false, Offset(c.x - r * 0.5f, c.y - r * 0.2f), Size(r, r * 0.75f), style = st)
            drawCircle(color, r * 0.14f, Offset(c.x, c.y - r * 0.58f), style = st)
            drawLine(color, Offset(c.x - r * 0.26f, c.y - r * 0.2f), Offset(c.x + r * 0.26f, c.y - r * 0.2f), r * 0.14f, cap = StrokeCap.Round)
        }
        Badge.CROWN -> {
            // Flat base 1.1r wide with three points, the middle one highest at 0.5r above c.
            val p = Path().apply {
                moveTo(c.x - r * 0.55f, c.y + r * 0.35f); lineTo(c.x - r * 0.55f, c.y - r * 0.35f)
                lineTo(c.x - r * 0.25f, c.y); lineTo(c.x, c.y - r * 0.5f); lineTo(c.x + r * 0.25f, c.y)
                lineTo(c.x + r * 0.55f, c.y - r * 0.35f); lineTo(c.x + r * 0.55f, c.y + r * 0.35f); close()
            }
            drawPath(p, color)
        }
        Badge.BELL -> {
            val p = Path().apply {
                moveTo(c.x - r * 0.5f, c.y + r * 0.38f)
                // Two mirrored cubics form the dome, close() draws the straight lip, and the
                // clapper sits at 0.52r below c.
                cubicTo(c.x - r * 0.40f, c.y, c.x - r * 0.45f, c.y - r * 0.55f, c.x, c.y - r * 0.55f)
                cubicTo(c.x + r * 0.45f, c.y - r * 0.55f, c.x + r * 0.40f, c.y, c.x + r * 0.5f, c.y + r * 0.38f)
                close()
            }
            drawPath(p, color)
            drawCircle(color, r * 0.12f, Offset(c.x, c.y + r * 0.52f))
        }
    }
}

fun DrawScope.seal(m: BadgeMark, c: Offset, r: Float, t: Long, seed: Int) {
    // pulsing glow behind a lit seal
    if (m.lit) drawCircle(Hush.red.copy(alpha = 0.18f + sin(t / 500f) * 0.06f), r * 1.7f, c)
    // The glow drawn just before this disc has its alpha swing between 0.12 and 0.24 as sin(t/500)
    // runs. lit chooses the whole palette for disc, ring and mark, and the mark is drawn at 0.62r
    // so it stays inside the 0.78r ring.
    paperDisc(c, r, if (m.lit) Hush.red else Hush.creamDeep, seed)
    drawCircle(if (m.lit) Hush.redDeep else Hush.muted, r * 0.78f, c, style = Stroke(r * 0.08f))
    sealMark(m.kind, c, r * 0.62f, if (m.lit) Hush.cream else Hush.night3)
}

fun DrawScope.bolt(c: Offset, r: Float) {
    val p = Path().apply {
        for (k in 0 until 6) {
            // Vertices at 30°, 90°, … 330° give a hexagon with points straight up and down, since
            // 90° points down in screen coordinates.
            val a = PI / 3.0 * k + PI / 6.0
            val x = c.x + r * cos(a).toFloat(); val y = c.y + r * sin(a).toFloat()
            if (k == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }
    paper(p, Hush.brass, r * 0.25f)
    // A gold face at 0.62r with one diagonal line across it is drawn over the hexagon.
    drawCircle(Hush.gold, r * 0.62f, c)
    drawLine(Hush.goldDeep, Offset(c.x - r * 0.5f, c.y - r * 0.2f), Offset(c.x + r * 0.5f, c.y + r * 0.2f), r * 0.2f)
}

/* ─────────────── feet ─────────────── */
fun DrawScope.feet(f: Feet, left: Float, right: Float, y: Float, h: Float) {
    // There is one foot per side, each inset 1.1h from its edge; i gives the two ball feet their
    // own seeds, 60 and 61.
    listOf(left + h * 1.1f, right - h * 1.1f).forEachIndexed { i, fx ->
        val x = fx
        when (f) {
            // The ball is centred half a foot-height below y, with radius 0.55h.
            Feet.BALL -> paperDisc(Offset(x, y + h * 0.5f), h * 0.55f, Hush.goldDeep, i + 60)
            Feet.PAW -> {
                val p = Path().apply {
                    // The paw is a trapezoid 1.3h wide at y that widens to 1.6h at y + h, with
                    // three toes 0.42h apart near its bottom.
                    moveTo(x - h * 0.8f, y + h); lineTo(x - h * 0.65f, y); lineTo(x + h * 0.65f, y)
                    lineTo(x + h * 0.8f, y + h); close()
                }
                paper(p, Hush.goldDeep, h * 0.15f)
                for (k in -1..1) drawCircle(Hush.gold, h * 0.20f, Offset(x + k * h * 0.42f, y + h * 0.82f))
            }
            Feet.BRACKET -> {
                val p = Path().apply {
                    // The bracket tapers the other way, from 1.8h wide at y down to 0.7h at y + h.
                    moveTo(x - h * 0.9f, y); lineTo(x + h * 0.9f, y)
                    lineTo(x + h * 0.35f, y + h); lineTo(x - h * 0.35f, y + h); close()
                }
                paper(p, Hush.night3, h * 0.15f)
            }
        }
    }
}

/* ─────────────── decoration ─────────────── */
/** Gold pinstripe border: two nested rectangles with a fan at each corner. */
fun DrawScope.pinstripe(r: Rect, u: Float, color: Color = Hush.gold) {
    val stroke = u * 0.14f
    val alt = color.copy(alpha = 0.7f)
    // two nested rectangles
    drawRect(color, r.topLeft, r.size, style = Stroke(stroke))
    val inset = u * 0.55f
    drawRect(alt, Offset(r.left + inset, r.top + inset), Size(r.width - inset * 2, r.height - inset * 2), style = Stroke(stroke * 0.6f))
    // corner fans
    val fr = u * 1.3f
    // The start angles 0, 90, 180 and 270 pair with the top-left, top-right, bottom-right and
    // bottom-left corners, so each 90° sweep covers the quarter circle that lies inside the
    // rectangle.
    listOf(
        Triple(r.left, r.top, 0f), Triple(r.right, r.top, 90f),
        Triple(r.right, r.bottom, 180f), Triple(r.left, r.bottom, 270f),
    ).forEach { (cx, cy, rot) ->
        drawArc(color, rot, 90f, false, Offset(cx - fr, cy - fr), Size(fr * 2, fr * 2), style = Stroke(stroke))
        drawCircle(color, stroke * 1.6f, Offset(cx, cy))
    }
}

/* ─────────────── the wheel ─────────────── */
fun DrawScope.safeDial(c: Offset, r: Float, turn: Float, tm: TextMeasurer?, knob: Color = Hush.night3) {
    // turn rotates the tick ring and numbers about the centre
    paperDisc(c, r, Hush.brass, 9, r * 0.08f)
    drawCircle(Hush.gold, r * 0.9f, c)
    // The face is stacked as brass to r, gold to 0.9r and cream to 0.78r, and the ticks sit just
    // inside the cream edge.
    drawCircle(Hush.cream, r * 0.78f, c)
    // Only the ticks and numbers are rotated, by turn degrees about c; the grip and the red
    // pointer drawn afterwards stay fixed.
    withTransform({ rotate(turn, c) }) {
        // tick ring
        for (i in 0 until 40) {
            val a = -PI / 2.0 + i * 2.0 * PI / 40.0
            // There are 40 ticks, 9° apart, starting at twelve o'clock. Every fifth tick is longer
            // and thicker, giving 8 major ticks that line up with the 8 labels.
            val len = if (i % 5 == 0) r * 0.16f else r * 0.08f
            // A major tick runs from 0.62r to 0.76r from the centre and a minor one from 0.70r to
            // 0.76r.
            val from = Offset(c.x + cos(a).toFloat() * (r * 0.78f - len), c.y + sin(a).toFloat() * (r * 0.78f - len))
            val to = Offset(c.x + cos(a).toFloat() * r * 0.76f, c.y + sin(a).toFloat() * r * 0.76f)
            drawLine(Hush.night, from, to, strokeWidth = if (i % 5 == 0) r * 0.035f else r * 0.02f)
        }
        tm?.let {
            // Labels are skipped when tm is null or r is 26 px or less. The labels 0, 10 … 70 sit
            // on a 0.5r circle; before rotation, "20" (i = 2) is at three o'clock.
            if (r > 26f) for (i in 0 until 8) {
                val a = -PI / 2.0 + i * 2.0 * PI / 8.0
                val label = (i * 10).toString()
                // Dividing the pixel size by density converts it to sp at font scale 1, so the
                // labels grow with the dial radius.
                val st = poster(r * 0.13f / density, Hush.night, 800)
                textAt(it, label, st, Offset(c.x + cos(a).toFloat() * r * 0.5f, c.y + sin(a).toFloat() * r * 0.5f))
            }
        }
    }
    // grip, drawn outside the rotation
    paperDisc(c, r * 0.3f, knob, 11, r * 0.05f)
    drawCircle(Color.White.copy(alpha = 0.14f), r * 0.12f, Offset(c.x - r * 0.1f, c.y - r * 0.1f))
    // top arrow
    val arrow = Path().apply {
        // The red pointer sits just above the rim, from 1.02r to 0.86r above c.
        moveTo(c.x - r * 0.08f, c.y - r * 1.02f); lineTo(c.x + r * 0.08f, c.y - r * 1.02f)
        lineTo(c.x, c.y - r * 0.86f); close()
    }
    drawPath(arrow, Hush.red)
}

/* ─────────────── the hero safe ─────────────── */
/**
 * Front view of the safe standing on its feet. [door] 0 → closed, 1 → open;
 * once open, the interior shows stacks of bills and three folders.
 */
fun DrawScope.heroSafe(
    c: Offset, w: Float, t: Long, door: Float = 0f, tm: TextMeasurer, squash: Float = 0f,
    feetKind: Feet = Feet.PAW, dialTurn: Float = 0f,
) {
    // The body is 1.08w tall, and u = w/24 is the unit for every inset below. squash trades height
    // for width at 7% each way, so squash = 1 draws the safe at 1.07 × 0.93.
    val h = w * 1.08f
    val u = w / 24f
    val sx = 1f + squash * 0.07f
    val sy = 1f - squash * 0.07f
    // The floor shadow is drawn before the scale block, so it keeps its shape while the safe
    // squashes.
    paper(
        cutPath(Rect(c.x - w * 0.62f, c.y - u * 0.6f, c.x + w * 0.68f, c.y + u * 1.4f), 5, u * 0.3f),
        Hush.shadow.copy(alpha = 0.55f), 0f,
    )
    // c is the floor point under the safe: the body stops 1.8u above c.y, and the feet fill most
    // of that gap. hole is the door opening, inset from the body.
    val body = Rect(c.x - w / 2f, c.y - h, c.x + w / 2f, c.y - u * 1.8f)
    val hole = Rect(body.left + u * 1.6f, body.top + u * 2.2f, body.right - u * 1.6f, body.bottom - u * 2.6f)
    scale(sx, sy, Offset(c.x, c.y)) { // everything, feet and door included, squashes about the base centre
    // The feet are drawn before the carcass, so the body covers their tops.
    feet(feetKind, body.left, body.right, body.bottom - u * 0.2f, u * 1.9f)

    // ═══════════════════════════════════
    // THE CARCASS
    // ═══════════════════════════════════
    // side depth bar
    val depth = Path().apply {
        moveTo(body.right, body.top + u * 1.4f); lineTo(body.right + u * 2.2f, body.top + u * 2.4f)
        lineTo(body.right + u * 2.2f, body.bottom - u * 0.6f); lineTo(body.right, body.bottom); close()
    }
    // The depth bar is painted before the shell so the shell's right edge covers the seam between
    // them.
    drawPath(depth, Hush.safeDark)
    // body shell and top cap
    paperRect(body, Hush.safe, 21, u * 0.9f, u * 0.25f)
    // The cap overhangs the body by 0.6u on each side and the plinth below by 0.5u. Seeds 21 to 24
    // give every panel its own texture.
    paperRect(Rect(body.left - u * 0.6f, body.top - u * 1.4f, body.right + u * 0.6f, body.top + u * 0.9f), Hush.safeDark, 22, u * 0.5f, u * 0.2f)
    // gold trim strip under the cap
    drawRect(Hush.gold, Offset(body.left - u * 0.3f, body.top + u * 0.4f), Size(body.width + u * 0.6f, u * 0.18f))
    paperRect(Rect(body.left - u * 0.5f, body.bottom - u * 1.6f, body.right + u * 0.5f, body.bottom + u * 0.3f), Hush.safeDark, 23, u * 0.4f, u * 0.2f)
    grain(body, 21, Color.White, 0.05f)

    // interior, shown once the door opens: bill stacks and folders
    if (door > 0f) {
        drawRect(Hush.night, hole.topLeft, hole.size)
        // The interior is drawn before the door, so the door covers it from the left; the mustard
        // wash rises from 0 to 25% alpha as door goes to 1.
        drawRect(Hush.mustard.copy(alpha = door * 0.25f), hole.topLeft, hole.size)
        // bill stacks
        for (row in 0 until 3) {
            // Rows hold 4, 3 and 4 bills, and the odd row is shifted half a bill to the right so
            // it sits over the gaps of the row below.
            val n = 4 - row % 2
            for (k in 0 until n) {
                val bw = hole.width * 0.2f; val bh = hole.height * 0.09f
                val bx = hole.left + hole.width * 0.1f + k * bw * 1.05f + row % 2 * bw * 0.5f
                // Each bill is 20% of the opening wide and 9% tall. The rows start 12% of the
                // height above the opening's bottom and each row is 1.15 bill-heights higher.
                val by = hole.bottom - hole.height * 0.12f - row * bh * 1.15f
                val bill = Path().apply {
                    moveTo(bx, by + bh); lineTo(bx + bw * 0.12f, by); lineTo(bx + bw * 0.88f, by); lineTo(bx + bw, by + bh); close()
                }
                paper(bill, Hush.gold, u * 0.2f)
                drawLine(Hush.mustard, Offset(bx + bw * 0.2f, by + bh * 0.3f), Offset(bx + bw * 0.8f, by + bh * 0.3f), u * 0.15f)
            }
        }
        // folders
        for (k in 0 until 3) {
            // The folders start at 12%, 38% and 64% across, each 22% wide, between 20% and 42% of
            // the opening's height.
            val fx = hole.left + hole.width * (0.12f + k * 0.26f)
            paperRect(
                Rect(fx, hole.top + hole.height * 0.2f, fx + hole.width * 0.22f, hole.top + hole.height * 0.42f),
                Color(0xFF7FA68A), 30 + k, u * 0.2f, u * 0.1f,
            )
        }
    }

    // ═══════════════════════════════════
    // THE DOOR — narrows as it opens; its face is drawn only while
    // it is less than half open.
    // ═══════════════════════════════════
    val df = door
    // The width shrinks linearly and stays pinned at hole.left: door 0 gives the full width, 0.5
    // gives 57% and 1 gives 14%.
    val dw = hole.width * (1f - 0.86f * df)
    val dr = Rect(hole.left, hole.top, hole.left + dw, hole.bottom)
    val paint = if (df > 0f) Hush.safeLit else Hush.safe
    // Below 2 px wide the door leaf is skipped entirely.
    if (dw > 2f) {
        paperRect(dr, paint, 24, u * 0.35f, u * 0.12f)
        if (df < 0.5f) {
            // gold pinstripe bezel and maker's name on the door
            withTransform({ clipRect(dr.left, dr.top, dr.right, dr.bottom) }) {
                // Face parts are laid out against the full hole width, not dw, so as the door
                // narrows they stay in place and the clip cuts them off instead of squashing them.
                pinstripe(Rect(dr.left + u * 0.7f, dr.top + u * 0.7f, dr.left + hole.width - u * 0.7f, dr.bottom - u * 0.7f), u)
                val cx2 = dr.left + hole.width * 0.5f; val cy2 = dr.top + hole.height * 0.46f
                textAt(tm, "HUSHWORK & SONS", poster(u * 0.95f / density, Hush.gold, 800), Offset(cx2, dr.top + u * 2.6f))
                textAt(tm, "SAFE  CO.", typed(u * 0.62f / density, Hush.gold), Offset(cx2, dr.top + u * 3.9f))
                // the wheel, in the middle of the door
                safeDial(Offset(cx2, cy2), hole.width * 0.20f, dialTurn, tm)
                // the handle, right of the wheel
                val achx = cx2 + hole.width * 0.33f; val achy = cy2
                // The handle is a steel bar 6.4u tall, 0.33 of the opening's width right of the
                // wheel, with a disc at its middle and at each end.
                paperDisc(Offset(achx, achy), u * 1.1f, Hush.steelDeep, 40, u * 0.2f)
                paperRect(Rect(achx - u * 0.35f, achy - u * 3.2f, achx + u * 0.35f, achy + u * 3.2f), Hush.steel, 41, u * 0.3f, u * 0.08f)
                paperDisc(Offset(achx, achy - u * 3.2f), u * 0.7f, Hush.steel, 42, u * 0.2f)
                paperDisc(Offset(achx, achy + u * 3.2f), u * 0.7f, Hush.steel, 43, u * 0.2f)
                // slot below the wheel
                val slot = Rect(cx2 - hole.width * 0.30f, dr.bottom - hole.height * 0.27f, cx2 + hole.width * 0.30f, dr.bottom - u * 1.4f)
                drawRect(Hush.safeDark, slot.topLeft, slot.size)
                drawCircle(Hush.cream.copy(0.85f), slot.height * 0.18f, Offset(slot.left + slot.width * 0.7f, slot.top + slot.height * 0.35f))
                for (k in 0 until 3) drawLine(
                    Hush.gold.copy(0.6f),
                    Offset(slot.left + slot.width * (0.55f + k * 0.04f), slot.top + slot.height * (0.62f + k * 0.1f)),
                    Offset(slot.left + slot.width * (0.85f - k * 0.04f), slot.top + slot.height * (0.62f + k * 0.1f)), u * 0.12f,
                )
                drawRect(Hush.gold, slot.topLeft, slot.size, style = Stroke(u * 0.12f))
            }
        }
    }
    // hinges
    for (hy in listOf(hole.top + hole.height * 0.18f, hole.bottom - hole.height * 0.18f))
        // The hinges sit on the opening's left edge at 18% of its height from the top and from the
        // bottom. They are drawn after the door, so they stay on top, and each uses its own y as
        // its seed.
        paperRect(Rect(hole.left - u * 0.7f, hy - u * 1.2f, hole.left + u * 0.3f, hy + u * 1.2f), Hush.gold, hy.toInt(), u * 0.2f, u * 0.05f)
    if (df > 0f) {
        // glow rising above the opening
        drawPath(Path().apply {
            // The glow starts at the door's free edge and leans up and to the right; its reach and
            // alpha both scale with df, so it disappears at 0.
            moveTo(hole.left + dw, hole.top); lineTo(hole.right, hole.top)
            lineTo(hole.right + w * 0.5f * df, hole.top - h * 0.4f * df)
            lineTo(hole.left + dw - w * 0.2f * df, hole.top - h * 0.5f * df); close()
        }, Hush.mustard.copy(alpha = 0.22f * df))
    }
    }
}

/* ─────────────── backdrop: office wall, window and floor ─────────────── */
fun DrawScope.office(t: Long, quiet: Boolean, floorTop: Float = size.height * 0.72f, reduce: Boolean = false, props: Boolean = true) {
    val w = size.width; val h = size.height
    // drawRect with no size fills the whole area, giving the base colour under everything else.
    drawRect(Hush.night)
    // wallpaper panels
    for (i in 0 until 5) {
        // Five panels 0.2w wide start every quarter of the width, shifted 0.02w left: i = 0 begins
        // at −0.02w and i = 4 at 0.98w, so both edges are covered.
        val x = w * i / 4f - w * 0.02f
        drawRect(Hush.night2, Offset(x, 0f), Size(w * 0.20f, floorTop))
    }

    if (props) { // window with moon, skyline and blinds
        // The window runs to 1.02w, past the right edge of the area.
        val win = Rect(w * 0.58f, h * 0.16f, w * 1.02f, h * 0.44f)
        drawRect(Color(0xFF16233A), win.topLeft, win.size)
        drawCircle(Hush.cream.copy(0.9f), win.width * 0.09f, Offset(win.left + win.width * 0.72f, win.top + win.height * 0.26f)) // moon
        var x = win.left
        var seed = 17
        while (x < win.right) {
            // seed restarts at 17 on every call, so the same buildings come out each frame; each
            // building advances it once and takes its width and height from it.
            seed = ((seed * 16807L) % Int.MAX_VALUE).toInt()
            val bw = win.width * (0.07f + (seed % 100) / 900f)
            val bh = win.height * (0.25f + (seed % 37) / 70f)
            drawRect(Color(0xFF0D1626), Offset(x, win.bottom - bh), Size(bw, bh))
            // lit windows
            val cols = (bh / (9 * density)).toInt()
            // Rows of lit windows are 9 dp apart, as many as fit in the building's height, and a
            // row is lit when seed + 7k is divisible by 3.
            for (k in 0 until cols) if ((seed + k * 7) % 3 == 0)
                drawRect(Hush.mustard.copy(alpha = 0.55f), Offset(x + bw * 0.3f, win.bottom - bh + k * 9 * density + 3 * density), Size(bw * 0.22f, 3f * density))
            // Buildings go left to right with 2 dp gaps until x passes the window's right edge, so
            // the last one may reach past it.
            x += bw + 2 * density
        }
        for (k in 0 until 12) // venetian blinds
            // Twelve slats, each covering 45% of its twelfth of the window's height.
            drawRect(Hush.night2, Offset(win.left, win.top + k * win.height / 12f), Size(win.width, win.height / 12f * 0.45f))
        // frame
        drawRect(Hush.night, Offset(win.left - 6 * density, win.top - 6 * density), Size(win.width + 12 * density, 10 * density))
        drawRect(Hush.night, Offset(win.left - 6 * density, win.top), Size(8 * density, win.height + 6 * density))
        drawRect(Hush.night, Offset(win.left, win.bottom - 2 * density), Size(win.width, 8 * density))
        // light beams from the window onto the floor
        val drift = if (quiet || reduce) 0f else sin(t / 6000f) * 8f * density
        for (k in 0 until 7) {
            val y0 = win.top + k * win.height / 7f
            val beam = Path().apply {
                moveTo(win.left, y0); lineTo(win.left, y0 + win.height / 14f)
                // Each of the 7 beams leaves a slice of the window's left edge and lands 3.5% of h
                // lower than the one before, running past the screen's left edge.
                lineTo(w * 0.02f + drift, floorTop + h * 0.10f + k * h * 0.035f)
                lineTo(-w * 0.08f + drift, floorTop + h * 0.08f + k * h * 0.035f); close()
            }
            drawPath(beam, Hush.cream.copy(0.045f))
        }
    }

    // carpet floor with a slight lip
    drawRect(Hush.night3, Offset(0f, floorTop), Size(w, h - floorTop))
    var y = floorTop
    var k = 0
    while (y < h) { // receding carpet bands
        // Each band is 12% taller than the last (14, 15.68, 17.36 dp …) and ends in a 1.5 dp dark
        // line; the loop stops once y reaches h.
        val bh = 14f * density * (1f + k * 0.12f)
        drawRect(Color.Black.copy(alpha = 0.25f), Offset(0f, y + bh - 1.5f * density), Size(w, 1.5f * density))
        y += bh; k++
    }
    // The lip straddles floorTop, 3 dp above it and 3 dp below.
    drawRect(Hush.night, Offset(0f, floorTop - 3 * density), Size(w, 6 * density))

    // Grain goes on last so it covers the wall, the window and the floor alike.
    grain(Rect(0f, 0f, w, h), 77, Color.White, 0.03f)
}

/** Torch light fanning out from [from] towards [to]. */
fun DrawScope.torch(from: Offset, to: Offset, spread: Float, alpha: Float = 0.9f) {
    val dx = to.x - from.x; val dy = to.y - from.y
    // (nx, ny) is the unit normal to the beam. len is held at 1 or more so that from == to does
    // not divide by zero.
    val len = sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
    val nx = -dy / len; val ny = dx / len
    val path = Path().apply {
        // The beam is 0.12·spread wide at from and 2·spread wide at to, and the quadratic pushes
        // the far end out by 0.3·spread along the beam.
        moveTo(from.x + nx * spread * 0.06f, from.y + ny * spread * 0.06f)
        lineTo(to.x + nx * spread, to.y + ny * spread)
        quadraticTo(to.x + dx / len * spread * 0.3f, to.y + dy / len * spread * 0.3f, to.x - nx * spread, to.y - ny * spread)
        lineTo(from.x - nx * spread * 0.06f, from.y - ny * spread * 0.06f)
        close()
    }
    // alpha scales both layers; at the default 0.9 the cone is drawn at about 0.2 and the pool at
    // to at about 0.13.
    drawPath(path, Hush.mustard.copy(alpha = 0.22f * alpha))
    drawCircle(Hush.mustard.copy(alpha = 0.14f * alpha), spread * 0.9f, to)
}

/** A dark recess with a status lamp in its top-right corner, lit when [open]. */
fun DrawScope.recess(r: Rect, open: Boolean, glow: Float, u: Float) {
    // The seed comes from the rectangle's position, so recesses in different places get different
    // textures; the black interior is inset 0.6u, with a 1.2u shadow band along its top.
    paperRect(r, Hush.safeDark, (r.left + r.top).toInt(), u * 0.5f, u * 0.15f)
    drawRect(Color(0xFF0B0D0C), Offset(r.left + u * 0.6f, r.top + u * 0.6f), Size(r.width - u * 1.2f, r.height - u * 1.2f))
    // shadow under the top edge
    drawRect(Color.Black.copy(alpha = 0.4f), Offset(r.left + u * 0.6f, r.top + u * 0.6f), Size(r.width - u * 1.2f, u * 1.2f))
    val lamp = Offset(r.right - u * 1.7f, r.top + u * 1.7f)
    // The lamp sits 1.7u in from the top-right corner. The halo's alpha is 0.3·(glow + 1), so glow
    // 0 gives 0.3 and glow 1 gives 0.6.
    if (open) drawCircle(Hush.teal.copy(alpha = 0.3f * (glow + 1f)), u * 1.6f, lamp)
    paperDisc(lamp, u * 0.55f, if (open) Hush.tealLamp else Hush.night3, 3, u * 0.15f)
}

/** One side of the safe's casing, filling the whole draw area. */
fun DrawScope.faceCasing(side: Side, facts: Facts, t: Long, u: Float, tm: TextMeasurer, rail: Float) {
    // The bottom 2.4u is kept for the feet, which are drawn last at body.bottom − 0.2u with height
    // 2.4u.
    val body = Rect(0f, 0f, size.width, size.height - u * 2.4f)
    // The seeds 50 + ordinal and 60 + ordinal tie the texture to the side, so each side looks
    // different but stays the same from frame to frame.
    paperRect(Rect(u * 0.4f, 0f, body.right - u * 0.4f, body.bottom), Hush.safe, side.ordinal + 50, u * 0.8f, u * 0.25f)
    grain(body, side.ordinal + 50, Color.White, 0.045f)
    paperRect(Rect(0f, -u * 0.3f, body.right, u * 1.6f), Hush.safeDark, side.ordinal + 60, u * 0.4f, u * 0.2f)
    pinstripe(Rect(u * 1.6f, u * 2.4f, body.right - u * 1.6f, body.bottom - u * 1.2f), u)
    val label = when (side) {
        Side.FRONT -> "THE DOOR"
        Side.BACK -> "BACK"
        Side.LEFT -> "LEFT SIDE"
        Side.RIGHT -> "RIGHT SIDE"
    }
    // rail places both text rows: the label sits 0.66·rail from the top, and the bottom row is
    // centred 0.55·rail above body.bottom.
    textAt(tm, label, typed(u * 0.95f / density, Hush.gold), Offset(body.center.x, rail * 0.66f))
    when (side) {
        Side.FRONT -> {
            textAt(tm, "HUSHWORK & SONS", poster(u * 1.15f / density, Hush.gold, 800), Offset(body.center.x, body.bottom - rail * 0.55f))
        }
        Side.BACK -> {
            // serial number plate
            val plate = tm.measure("No. ${facts.serial}", poster(u * 1.3f / density, Hush.night, 900))
            // The plate is sized from the measured serial text plus 2u on each side and 0.3u above
            // and below, with a rivet 0.9u in from each end.
            val pw = plate.size.width + 4 * u
            val ph = plate.size.height + 0.6f * u
            val o = Offset(body.center.x - pw / 2, body.bottom - rail * 0.55f - ph / 2)
            paperRect(Rect(o.x, o.y, o.x + pw, o.y + ph), Hush.brass, 70, u * 0.4f, u * 0.12f)
            drawCircle(Hush.goldDeep, u * 0.3f, Offset(o.x + u * 0.9f, o.y + ph / 2))
            drawCircle(Hush.goldDeep, u * 0.3f, Offset(o.x + pw - u * 0.9f, o.y + ph / 2))
            drawText(plate, topLeft = Offset(o.x + u * 2, o.y + u * 0.3f))
        }
        Side.LEFT, Side.RIGHT -> {
            // seals on this side, then bolts, in one centred row
            val seals = facts.badges.filter { it.first == side }.map { it.second }
            val bolts = if (side == Side.LEFT) facts.keysLeft else facts.keysRight
            val items = seals.size + bolts
            val gap = u * 3.6f
            // x starts so the row is centred. With 2 seals and 1 bolt, items = 3 and the marks
            // fall at the centre − 3.6u, the centre and the centre + 3.6u, with seals first and
            // then bolts.
            var x = body.center.x - (items - 1) * gap / 2
            val y = body.bottom - rail * 0.55f
            // Seal seeds are 80 + index + 5·ordinal.
            seals.forEachIndexed { i, b ->
                seal(b, Offset(x, y), u * 1.35f, t, i + 80 + side.ordinal * 5)
                x += gap
            }
            repeat(bolts) {
                bolt(Offset(x, y), u * 1.0f)
                x += gap
            }
            // With no seals and no bolts, a line of text takes the row's place.
            if (items == 0) {
                textAt(tm, "nothing on this side", typed(u * 0.82f / density, Hush.gold.copy(alpha = 0.75f)), Offset(body.center.x, y))
            }
        }
    }
    feet(facts.feet, u * 1.2f, size.width - u * 1.2f, body.bottom - u * 0.2f, u * 2.4f)
}

/** Rotary desk phone; while [ringing] it shakes and shows a card with [token] and a [frac] progress bar. */
fun DrawScope.deskPhone(c: Offset, w: Float, ringing: Boolean, token: Token?, frac: Float, t: Long) {
    // While ringing, the whole phone shifts sideways by up to 2% of w on sin(t/28); when it is not
    // ringing, both the shake and the lift are 0.
    val shake = if (ringing) sin(t / 28f) * w * 0.02f else 0f
    translate(shake, 0f) {
        // bh = 0.6w is the unit for all vertical sizes.
        val bh = w * 0.6f
        // base
        val base = Path().apply {
            moveTo(c.x - w * 0.5f, c.y + bh * 0.5f)
            lineTo(c.x - w * 0.36f, c.y - bh * 0.1f)
            lineTo(c.x + w * 0.36f, c.y - bh * 0.1f)
            lineTo(c.x + w * 0.5f, c.y + bh * 0.5f)
            close()
        }
        paper(base, if (ringing) Color(0xFF3A322B) else Hush.night3, w * 0.04f)
        // handset, jumping while ringing
        val lift = if (ringing) (sin(t / 40f) * 0.5f + 0.5f) * bh * 0.08f else 0f
        translate(0f, -lift) {
            paperRect(Rect(c.x - w * 0.48f, c.y - bh * 0.42f, c.x + w * 0.48f, c.y - bh * 0.22f), Color(0xFF3A322B), 90, w * 0.03f, w * 0.01f)
            paperDisc(Offset(c.x - w * 0.44f, c.y - bh * 0.3f), bh * 0.17f, Color(0xFF3A322B), 91, w * 0.03f)
            paperDisc(Offset(c.x + w * 0.44f, c.y - bh * 0.3f), bh * 0.17f, Color(0xFF3A322B), 92, w * 0.03f)
        }
        // rotary dial
        val dial = Offset(c.x, c.y + bh * 0.2f)
        paperDisc(dial, bh * 0.26f, Hush.cream, 93, w * 0.02f)
        for (i in 0 until 10) {
            // Ten holes start 36° above three o'clock and step 28° clockwise, ending at 216°,
            // which leaves a 108° empty arc centred at the top.
            val a = -PI / 5 + i * PI * 1.4 / 9
            drawCircle(Hush.night2, bh * 0.045f, Offset(dial.x + bh * 0.17f * cos(a).toFloat(), dial.y + bh * 0.17f * sin(a).toFloat()))
        }
        // The card needs both ringing and a token; ringing with a null token shows only the
        // shaking phone.
        if (ringing && token != null) {
            // caller card above the phone
            val card = Rect(c.x - w * 0.22f, c.y - bh * 1.15f, c.x + w * 0.22f, c.y - bh * 0.58f)
            paperRect(card, Hush.cream, 94, w * 0.03f, w * 0.01f)
            val icon = Offset(card.center.x, card.center.y - card.height * 0.05f)
            val iconR = card.height * 0.24f
            when (token) {
                Token.SUN -> {
                    for (i in 0 until 8) {
                        // Eight rays 45° apart run from 1.1 to 1.5 icon radii, drawn before the
                        // disc that covers their inner ends.
                        val a = i * PI / 4
                        drawLine(
                            Hush.mustardDeep,
                            Offset(icon.x + iconR * 1.1f * cos(a).toFloat(), icon.y + iconR * 1.1f * sin(a).toFloat()),
                            Offset(icon.x + iconR * 1.5f * cos(a).toFloat(), icon.y + iconR * 1.5f * sin(a).toFloat()),
                            iconR * 0.2f,
                        )
                    }
                    drawCircle(Hush.mustard, iconR * 0.85f, icon)
                }
                // MOON reuses the seal's crescent at 1.8 icon radii.
                Token.MOON -> sealMark(Badge.MOON, icon, iconR * 1.8f, Hush.police)
                Token.STAR -> {
                    val star = Path()
                    for (i in 0 until 10) {
                        val a = i * PI / 5 - PI / 2
                        // Ten points starting straight up alternate between 1.3 and 0.55 icon
                        // radii, 36° apart, which gives a five-pointed star.
                        val rad = if (i % 2 == 0) iconR * 1.3f else iconR * 0.55f
                        val p = Offset(icon.x + cos(a).toFloat() * rad, icon.y + sin(a).toFloat() * rad)
                        if (i == 0) star.moveTo(p.x, p.y) else star.lineTo(p.x, p.y)
                    }
                    star.close()
                    drawPath(star, Hush.red)
                }
                Token.COMET -> {
                    val tail = Path().apply {
                        moveTo(icon.x + iconR * 0.5f, icon.y - iconR * 0.5f)
                        lineTo(icon.x - iconR * 1.5f, icon.y + iconR * 0.5f)
                        lineTo(icon.x + iconR * 0.2f, icon.y + iconR * 0.6f)
                        close()
                    }
                    drawPath(tail, Hush.tealLamp)
                    drawCircle(Hush.night, iconR * 0.6f, Offset(icon.x + iconR * 0.4f, icon.y))
                }
            }
            // progress bar along the card's bottom
            drawRect(
                Hush.red,
                Offset(card.left, card.bottom - card.height * 0.12f),
                Size(card.width * frac.coerceIn(0f, 1f), card.height * 0.12f),
            )
        }
    }
}

/**
 * Wraps Compose's colour lerp: t = 0 gives a, t = 1 gives b and 0.5 gives the midpoint.
 */
fun mix(a: Color, b: Color, t: Float) = lerp(a, b, t)
