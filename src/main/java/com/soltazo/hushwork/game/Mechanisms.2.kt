/*
 * Paints the game's mechanisms onto a Compose canvas, with drawMechanism as the entry point. It
 * shakes the case, draws the recessed bed and clips to the case, then hands each mechanism kind to
 * its own painter. After that it layers the name tag, the hushed wash and stamp, and the strike
 * frame on top. Every timing comes from the controller's wall clock minus the timestamps it keeps
 * for each mechanism id. Every size scales off one unit, a twentieth of the shorter side, and the
 * thread layout helpers use that same unit.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import kotlin.math.PI
import kotlin.math.sin

import com.soltazo.hushwork.core.BearingMaze
import com.soltazo.hushwork.core.ChimeComb
import com.soltazo.hushwork.core.KnockCalendar
import com.soltazo.hushwork.core.LetterWheels
import com.soltazo.hushwork.core.Mainspring
import com.soltazo.hushwork.core.Mech
import com.soltazo.hushwork.core.PinBarrel
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush

// Paints one mechanism in its case: the recessed bed, the mechanism itself clipped
// to the case, the name tag when zoomed, the hushed wash and stamp, and the strike flash.
// Reading the frame state makes the canvas redraw on every tick.
private fun drawMechanism(ctl: BoxController, m: Mech, zoomed: Boolean, tm: TextMeasurer,
                          st: MechUi, dw: DrawScope) = with(dw) { ctl.frame.value
    // For a 400 by 300 canvas u is 15, so the bed is inset by 6 px and the clip by 16.5 px.
    val u = minOf(size.width, size.height) / 20f
    // milliseconds since this mechanism was hushed / struck, or -1 if never
    val hushed = ctl.hushedAt[m.id]?.let { ctl.wall - it } ?: -1L
    val struck = ctl.struckAt[m.id]?.let { ctl.wall - it } ?: -1L
    // a strike shakes the case sideways for 300 ms, unless motion is reduced
    val kick = if (struck in 0..300 && !ctl.reduce) {
        // The amplitude falls linearly from 0.6u to zero, and sin(4πa) makes two full swings in
        // 300 ms; at struck 37.5, a is 0.125 and kick is 0.875 times 0.6u.
        val a = struck / 300f
        sin(a * PI.toFloat() * 4) * (1 - a) * u * 0.6f
    } else 0f
    // Everything below sits inside this translate, including the wash and flash, so the whole case
    // moves as one; the bed's shade fades from 1 to 0 over 800 ms after a hush, and a never-hushed
    // -1 gives 0.
    translate(left = kick, top = 0f) {
    // the recessed bed the mechanism sits in
    recess(Rect(u * 0.4f, u * 0.4f, size.width - u * 0.4f, size.height - u * 0.4f), m.hushed,
        if (hushed in 0..800) 1f - hushed / 800f else 0f, u)
    // the mechanism is clipped to the inside of the case
    clipRect(u * 1.1f, u * 1.1f, size.width - u * 1.1f, size.height - u * 1.1f, ClipOp.Intersect) {
        // Letter wheels get the time since their lever moved; with no lever time the fallback
        // -9999 makes that elapsed value the wall clock plus 9999.
        when (m) {
            is Threads -> drawWires(m, st, ctl.wall, u)
            is WindingKey -> drawDial(m, st, ctl.wall, u, tm)
            is PinBarrel -> drawKeypad(m, u)
            is ChimeComb -> drawPanel(m, ctl, u)
            is LetterWheels -> drawTumblers(m, st, ctl.wall - (ctl.leverAt[m.id] ?: -9999L), u, tm)
            is BearingMaze -> drawGrid(m, ctl, u)
            is KnockCalendar -> drawWiretap(m, st, ctl.wall, u, tm)
            is Mainspring -> drawJammer(m, ctl.wall, u, tm)
        }
    }
    if (zoomed) nameTag(m, u, tm)
    if (m.hushed) {
        // For the first 500 ms the stamp and wash ease in through back; after that, or with no
        // hush time recorded, t stays at 1.
        val t = if (hushed in 0..500) back(hushed / 500f) else 1f
        // hushed: a teal wash over the case, then the OPEN stamp at its centre
        drawRect(
            Hush.tealDeep.copy(alpha = t * 0.14f), Offset(u * 1.1f, u * 1.1f),
            Size(size.width - u * 2.2f, size.height - u * 2.2f)
        )
        if (zoomed || size.width > 0f) {
            stampOpen(Offset(size.width * 0.5f, size.height * 0.5f), u, t, tm)
        }
    }
    // a red frame that fades out over 450 ms after a strike
    if (struck in 0..450) {
        drawRect(
            Hush.red.copy(alpha = (1f - struck / 450f) * 0.5f),
            Offset(u * 0.4f, u * 0.4f), Size(size.width - u * 0.8f, size.height - u * 0.8f),
            style = Stroke(u * 0.8f)
        )
    }
    }
}

/** The name plate: kind numeral and kind name on a paper tag, drawn when the
 *  mechanism is zoomed. */
private fun DrawScope.nameTag(m: Mech, u: Float, tm: TextMeasurer) {
    val num = kindNumeral(m.kind)
    // An empty numeral leaves no leading gap, and the whole label is uppercased after joining.
    val txt = ((if (num.isEmpty()) "" else "$num  ") + kindName(m.kind)).uppercase()
    val lay = tm.measure(txt, typed(0.66f * u / density, Hush.night))
    // The plate pads the text by 3.2u in width, enough for the dot at 0.8u and the text starting
    // at 1.8u.
    val plate = Rect(u * 1.6f, u * 1.6f,
        u * 1.6f + (lay.size.width + u * 3.2f), u * 1.6f + (lay.size.height + u * 0.9f))
    // Seeding with the label's hash gives the same label the same value on every frame.
    paperRect(plate, Hush.manila, txt.hashCode(), u * 0.3f, u * 0.12f)
    drawCircle(Hush.night.copy(alpha = 0.6f), u * 0.28f, Offset(plate.left + u * 0.8f, plate.center.y))
    drawText(lay, topLeft = Offset(plate.left + 1.8f * u, plate.top + u * 0.45f))
}

/** The hushed stamp: OPEN in a framed box, rotated, centred on [c]. While [k] is
 *  below 1 the stamp is drawn enlarged, settling to full size at 1. */
private fun DrawScope.stampOpen(c: Offset, u: Float, k: Float, tm: TextMeasurer) {
    val kk = k.coerceIn(0f, 1.2f)
    val ring = Hush.tealLamp
    // Scaling about c grows the stamp to 1.8 times at k 0 and settles it to 1 at k 1, and the 1.2
    // clamp caps the shrink at 0.84.
    scale(1f + (1f - kk) * 0.8f, c) {
        withTransform({ rotate(degrees = -9f, pivot = c) }) {
            // an outlined frame around the lettering, then the lettering
            val lay = tm.measure("OPEN", poster(2.3f * u / density, ring.copy(alpha = 0.9f), 900))
            // The frame is centred on c and pads the text by 2u across and 0.2u down.
            val w = lay.size.width + u * 2f
            val h = lay.size.height + u * 0.2f
            drawRect(ring.copy(alpha = 0.9f), Offset(c.x - w / 2, c.y - h / 2), Size(w, h),
                style = Stroke(u * 0.35f))
            drawText(lay, topLeft = Offset(c.x - lay.size.width / 2f, c.y - lay.size.height / 2f))
        }
    }
}

// Layout helpers for the thread mechanism: the two peg columns and the row of thread i of n
private fun pegX(w: Float, h: Float): Pair<Float, Float> { val u = minOf(w, h) / 20f; return u * 4.4f to w - u * 4.4f }
private fun threadY(w: Float, h: Float, n: Int, i: Int): Float {
    val u = minOf(w, h) / 20f; val topY = u * 3.6f; val botY = h - u * 2.4f
    // Each thread sits in the middle of its share of the band; with a 400 square canvas the band
    // runs from 72 to 352, so thread 0 of 4 lands at 107.
    return topY + (botY - topY) * (i + 0.5f) / n
}
