/*
 * Cut-paper drawing helpers for a DrawScope: a shape is drawn once as a shadow shifted down and
 * right by its shadow size, then in its colour. A small integer seed makes the rough edges and the
 * grain repeat the same way on every frame, so nothing here keeps state between calls.
 */
package com.soltazo.hushwork.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate

import com.soltazo.hushwork.core.Rng
import com.soltazo.hushwork.ui.theme.Hush

/** A rectangle whose corners each stray by up to [rough], cut from [color] over a shadow. */
fun DrawScope.paperRect(r: Rect, color: Color, seed: Int, shadow: Float, rough: Float = 0f) {
    val g = Rng(seed.toLong())
    fun j() = if (rough > 0f) (g.int(1000) / 500f - 1f) * rough else 0f
    val p = Path().apply {
        moveTo(r.left + j(), r.top + j())
        lineTo(r.right + j(), r.top + j())
        lineTo(r.right + j(), r.bottom + j())
        lineTo(r.left + j(), r.bottom + j())
        close()
    }
    paper(p, color, shadow)
}

/** A disc of radius [r] on [c]; [seed] is kept for callers that vary it. */
fun DrawScope.paperDisc(c: Offset, r: Float, color: Color, seed: Int, shadow: Float = r * 0.1f) {
    if (shadow > 0f) drawCircle(Hush.shadow, r, c + Offset(shadow, shadow))
    drawCircle(color, r, c)
}

/** Fills [path] in [color] over its shadow. */
fun DrawScope.paper(path: Path, color: Color, shadow: Float) {
    if (shadow > 0f) translate(shadow, shadow) { drawPath(path, Hush.shadow) }
    drawPath(path, color)
}

/** Scatters faint specks of [color] over [r], placed by [seed]. */
fun DrawScope.grain(r: Rect, seed: Int, color: Color, alpha: Float) {
    if (r.width <= 1f || r.height <= 1f) return
    val g = Rng(seed.toLong())
    val dot = (r.minDimension / 160f).coerceAtLeast(1f)
    repeat(90) {
        val x = r.left + g.int(r.width.toInt().coerceAtLeast(1))
        val y = r.top + g.int(r.height.toInt().coerceAtLeast(1))
        drawCircle(color.copy(alpha = alpha), dot, Offset(x, y))
    }
}

/** An outline of [r] whose edges zigzag in and out by up to [jag], as if cut with scissors. */
fun cutPath(r: Rect, seed: Int, jag: Float): Path {
    val g = Rng(seed.toLong())
    fun j() = (g.int(1000) / 1000f) * jag
    val steps = 8
    return Path().apply {
        moveTo(r.left, r.top)
        for (i in 1..steps) lineTo(r.left + r.width * i / steps, r.top + j())
        for (i in 1..steps) lineTo(r.right - j(), r.top + r.height * i / steps)
        for (i in 1..steps) lineTo(r.right - r.width * i / steps, r.bottom - j())
        for (i in 1..steps) lineTo(r.left + j(), r.bottom - r.height * i / steps)
        close()
    }
}

/** The outline of a rubber stamp, [w] by [h] around [c], turned by [angle] degrees. */
fun DrawScope.stampBox(c: Offset, w: Float, h: Float, angle: Float, color: Color = Hush.red) {
    rotate(angle, c) {
        drawRect(color, Offset(c.x - w / 2f, c.y - h / 2f), Size(w, h), style = Stroke(h * 0.08f))
    }
}

/** One alarm bulb in [r]: red once [filled], dark before, glowing by [flash] from 0 to 1. */
fun DrawScope.alarmLamp(r: Rect, filled: Boolean, flash: Float, seed: Int) {
    val rad = r.minDimension * 0.4f
    if (flash > 0f) drawCircle(Hush.red.copy(alpha = 0.5f * flash), rad * 1.6f, r.center)
    paperDisc(r.center, rad, if (filled) Hush.red else Hush.night3, seed, rad * 0.15f)
    if (flash > 0f) drawCircle(Color.White.copy(alpha = 0.6f * flash), rad * 0.5f, r.center)
}
