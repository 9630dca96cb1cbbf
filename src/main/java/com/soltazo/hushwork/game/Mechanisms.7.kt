/*
 * Draws one Mainspring's state as a tension gauge with a cam lamp and a hold button. Tension,
 * clamped to 0–1, sets both the lamp colour and the needle angle, and the holding flag changes the
 * button's colour, label and position. Sizes come from the canvas and the unit u, and wall only
 * drives the needle shiver.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextMeasurer
import com.soltazo.hushwork.core.Mainspring
import com.soltazo.hushwork.ui.paperDisc
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Jammer: a half-dial tension gauge with a cam and lamp above it, and a hold-to-jam button below.
 *  The needle shivers once tension passes 0.72. */
private fun DrawScope.drawJammer(m: Mainspring, wall: Long, u: Float, tm: TextMeasurer) {
    val c = Offset(size.width / 2f, size.height * 0.5f)
    // The smaller of the two limits is used so the dial fits any aspect ratio; a 400×1000 canvas
    // gives min(112, 300) = 112.
    val r = min(size.width * 0.28f, size.height * 0.3f)

    // cam block with its tension lamp
    val cam = Rect(c.x - r * 0.5f, c.y - 1.35f * r, c.x + r * 0.35f, c.y - r * 0.95f)
    paperRect(cam, Hush.steel, 1300, u * 0.3f, u * 0.1f)
    paperDisc(
        Offset(cam.right + r * 0.05f, cam.center.y),
        r * 0.16f,
        lerp(Hush.night3, Hush.red, m.tension.coerceIn(0f, 1f)),
        1301,
        u * 0.15f,
    )

    // gauge face: dark rim, cream face
    drawArc(
        Hush.night3, 180f, 180f, true,
        Offset(c.x - r * 1.06f, c.y - r * 1.06f + r * 0.3f),
        Size(r * 2.12f, 2.12f * r),
    )
    drawArc(
        Hush.cream, 180f, 180f, true,
        Offset(c.x - r, c.y - r + r * 0.3f),
        Size(r * 2f, 2f * r),
    )

    // This pivot is moved down by 0.3r to match the centre of both arcs. The red band's 32.4° is
    // the last 18% of the 180° sweep, so it covers tension 0.82–1.
    val gc = Offset(c.x, c.y + r * 0.3f)
    // red danger band at the top of the scale
    drawArc(
        Hush.red, 327.6f, 32.4f, false,
        Offset(gc.x - r * 0.84f, gc.y - r * 0.84f),
        Size(r * 1.68f, 1.68f * r),
        style = Stroke(r * 0.16f),
    )
    // 11 ticks across the half-dial; every fifth is heavier
    for (k in 0 until 11) {
        // Angles run from π to 2π, which is left through top to right because screen y grows
        // downward; k = 5 gives 1.5π, straight up.
        val a = k * PI / 10 + PI
        drawLine(
            Hush.night,
            Offset(gc.x + r * 0.72f * cos(a).toFloat(), gc.y + r * 0.72f * sin(a).toFloat()),
            Offset(gc.x + r * 0.92f * cos(a).toFloat(), gc.y + r * 0.92f * sin(a).toFloat()),
            (if (k % 5 == 0) 0.045f else 0.025f) * r,
        )
    }

    // needle
    val shiver = if (m.tension > 0.72f) sin(wall / 30f) * 2.5f else 0f
    // The needle is drawn pointing up and then rotated: tension 0 gives −90°, 0.5 gives 0°, and 1
    // gives 90°. Shiver adds up to ±2.5°, so the needle can pass either end of the scale.
    rotate(m.tension.coerceIn(0f, 1f) * 180f - 90f + shiver, gc) {
        drawLine(Hush.night, gc, Offset(gc.x, gc.y - r * 0.84f), r * 0.06f, StrokeCap.Round)
    }
    paperDisc(gc, r * 0.1f, Hush.night, 1302, 0f)

    // hold button; pressed face drops onto its shadow
    val b = Rect(u * 3f, size.height - 5.4f * u, size.width - 3f * u, size.height - 2.2f * u)
    val face = if (m.holding) {
        // When held, the face moves right and down, and the shadow below is drawn at zero.
        Rect(b.left + u * 0.35f, b.top + u * 0.45f, b.right + u * 0.35f, b.bottom + u * 0.45f)
    } else {
        b
    }
    paperRect(
        face,
        if (m.holding) Hush.rust else Hush.red,
        1303,
        if (m.holding) 0f else u * 0.45f,
        u * 0.15f,
    )
    textAt(
        tm,
        if (m.holding) "JAMMING" else "HOLD TO JAM",
        poster(1.15f * u / density, Hush.cream, 900),
        face.center,
    )
}
