/*
 * Maps each Kind to a display name and a Roman-numeral tag, and provides two easing curves. It
 * also turns Compose pointer input into down, move and up callbacks that follow the first pointer
 * and tell a drag from a tap.
 */

package com.soltazo.hushwork.game

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.soltazo.hushwork.core.Kind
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
import com.soltazo.hushwork.core.Cuckoo
import com.soltazo.hushwork.core.Mainspring
import com.soltazo.hushwork.core.Mech
import com.soltazo.hushwork.core.PinBarrel
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import com.soltazo.hushwork.core.Finish
import com.soltazo.hushwork.core.Silk
import com.soltazo.hushwork.core.Tell
import com.soltazo.hushwork.ui.paper
import com.soltazo.hushwork.ui.paperDisc
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.lerp
import com.soltazo.hushwork.core.Bow
import com.soltazo.hushwork.core.Tine
import com.soltazo.hushwork.ui.grain
import com.soltazo.hushwork.core.Dir
import com.soltazo.hushwork.core.Trays
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.abs
import kotlin.math.atan2
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.rememberTextMeasurer

private const val STEP_RAD = 0.6981317f

fun kindName(k: Kind) = when (k) {
    Kind.THREADS -> "Alarm Wires"
    Kind.KEY -> "Combination Dial"
    Kind.BARREL -> "Symbol Keypad"
    Kind.MAINSPRING -> "Camera Jammer"
    Kind.WHEELS -> "Password Tumblers"
    Kind.COMB -> "Sequence Panel"
    Kind.MAZE -> "Laser Grid"
    Kind.CUCKOO -> "Desk Phone"
    Kind.KNOCK -> "Wiretap"
}

/**
 * MAINSPRING and CUCKOO fall to the else branch and get an empty string.
 */
fun kindNumeral(k: Kind) = when (k) {
    Kind.THREADS -> "I"
    Kind.KEY -> "II"
    Kind.BARREL -> "III"
    Kind.COMB -> "IV"
    Kind.WHEELS -> "V"
    Kind.MAZE -> "VI"
    Kind.KNOCK -> "VII"
    else -> ""
}

/**
 * Cubic ease-out, for example t = 0.5 gives 1 - 0.125 = 0.875.
 */
private fun ease(t: Float): Float = 1f - (1f - t) * (1f - t) * (1f - t)

// Ease-out curve that overshoots slightly before settling at 1.
private fun back(t: Float): Float {
    val c = 1.7f
    val x = t - 1f
    // At t = 0, x = -1 gives -2.7 + 1 + 1.7 = 0, and at t = 1 it gives 1.
    return (1 + c) * x * x * x + 1f + c * x * x
}

private suspend fun PointerInputScope.gesture(
    down: (Offset) -> Unit,
    move: (Offset, Offset) -> Unit,   // from -> to, called as the finger moves
    up: (Offset, Boolean) -> Unit)
{
    awaitEachGesture {
        // Accepting an already-consumed down still starts the gesture.
        val d = awaitFirstDown(requireUnconsumed = false)
        down(d.position)
        var last = d.position
        var moved = 0f
        while (true) {
            val ev = awaitPointerEvent()
            // Follow only the pointer that started the gesture; stop silently if it is gone.
            val c = ev.changes.firstOrNull { it.id == d.id } ?: break
            if (!c.pressed) {
                // The flag is true only when the path exceeded touch slop.
                up(c.position, moved > viewConfiguration.touchSlop)
                break
            }
            val p = c.position
            // Total path length, not net displacement, so a wiggle that returns to its start still
            // counts as movement.
            moved += (p - last).getDistance()
            move(last, p)
            c.consume()
            last = p
        }
    }
}

/**
 * One mechanism on its own canvas. Zoomed in, the finger works it through the controller; on the
 * face it only draws, and the caller decides what a tap does.
 */
@Composable
fun MechView(ctl: BoxController, m: Mech, zoomed: Boolean, modifier: Modifier) {
    val st = remember(m) { MechUi() }
    val tm = rememberTextMeasurer()
    Canvas(if (zoomed) modifier.pointerInput(m) { work(ctl, m, st) } else modifier) {
        drawMechanism(ctl, m, zoomed, tm, st, this)
    }
}

// Angle of p around c, in radians, growing clockwise on screen.
private fun angleAround(p: Offset, c: Offset): Float = atan2(p.y - c.y, p.x - c.x)

// The mainspring's hold button, shared by drawJammer and the touch handler.
private fun holdRect(w: Float, h: Float): Rect { val u = min(w, h) / 20f; return Rect(u * 3f, h - 5.4f * u, w - 3f * u, h - 2.2f * u) }

/** Turns the finger into controller actions, each kind on the geometry its painter uses. */
private suspend fun PointerInputScope.work(ctl: BoxController, m: Mech, st: MechUi) {
    val w = size.width.toFloat(); val h = size.height.toFloat()
    gesture(
        down = { p ->
            st.start = p; st.cut = false; st.dy = 0f
            when (m) {
                is WindingKey -> { st.angle = angleAround(p, keyGeo(w, h).c); st.twist = 0f; ctl.keyDown(m) }
                is LetterWheels -> st.wheel = wheelsGeo(w, h).hit(p)
                is KnockCalendar -> st.wheel = if (knockGeo(w, h).strip.contains(p)) 0 else -1
                is Mainspring -> if (holdRect(w, h).contains(p)) ctl.spring(m, true)
                else -> Unit
            }
        },
        move = { a, b ->
            when (m) {
                // One snip per stroke: the first uncut thread whose row the finger crosses between the pegs.
                is Threads -> {
                    st.trail.add(b to ctl.wall)
                    val (bx, fx) = pegX(w, h)
                    if (!st.cut && b.x in bx..fx) for (i in m.threads.indices) {
                        val y = threadY(w, h, m.threads.size, i)
                        if (!m.cut[i] && (a.y - y) * (b.y - y) <= 0f && a.y != b.y) {
                            st.cut = true; st.cutAt[i] = ctl.wall; ctl.snip(m, i); break
                        }
                    }
                }
                // Clockwise twist winds; every STEP_RAD of it is one click.
                is WindingKey -> {
                    val ang = angleAround(b, keyGeo(w, h).c)
                    var d = ang - st.angle
                    if (d > PI) d -= 2 * PI.toFloat()
                    if (d < -PI) d += 2 * PI.toFloat()
                    st.angle = ang
                    st.twist = (st.twist + d).coerceAtLeast(0f)
                    while (st.twist >= STEP_RAD) { st.twist -= STEP_RAD; st.quarterAt = ctl.wall; ctl.keyClick(m) }
                }
                // Dragging a drum down brings the letter above into the window.
                is LetterWheels -> if (st.wheel >= 0) {
                    st.dy += b.y - a.y
                    if (st.wheel < 5) {
                        val step = wheelsGeo(w, h).drums[st.wheel].height * 0.2f
                        if (abs(st.dy) >= step) { ctl.wheel(m, st.wheel, if (st.dy > 0) -1 else 1); st.dy = 0f }
                    }
                }
                // Dragging the strip left brings the next day into the window.
                is KnockCalendar -> if (st.wheel == 0) {
                    st.dy += b.x - a.x
                    if (abs(st.dy) >= knockGeo(w, h).strip.width * 0.24f) { ctl.day(m, if (st.dy < 0) 1 else -1); st.dy = 0f }
                }
                else -> Unit
            }
        },
        up = { p, dragged ->
            when (m) {
                is WindingKey -> { ctl.keyUp(m); st.twist = 0f }
                is PinBarrel -> if (!dragged) barrelGeo(w, h).pins.indexOfFirst { it.contains(p) }.let { if (it >= 0) ctl.pin(m, it) }
                is ChimeComb -> if (!dragged) {
                    val g = combGeo(w, h)
                    val i = g.xs.indexOfFirst { abs(p.x - it) < g.gap / 2f && abs(p.y - g.y) < g.r * 1.7f }
                    if (i >= 0) ctl.tine(m, m.layout[i])
                }
                // The lever fires when pulled a third of its length, or tapped.
                is LetterWheels -> if (st.wheel == 5 && (!dragged || st.dy > wheelsGeo(w, h).lever.height * 0.3f)) ctl.lever(m)
                // A swipe rolls the ball along its longer axis.
                is BearingMaze -> if (dragged) {
                    val d = p - st.start
                    ctl.roll(m, if (abs(d.x) > abs(d.y)) (if (d.x > 0) Dir.E else Dir.W) else if (d.y > 0) Dir.S else Dir.N)
                }
                is KnockCalendar -> if (!dragged && knockGeo(w, h).pin.contains(p)) { st.pinAt = ctl.wall; ctl.setDay(m) }
                is Mainspring -> if (m.holding) ctl.spring(m, false)
                else -> Unit
            }
            st.wheel = -1; st.dy = 0f
        },
    )
}

/*
 * Paints the game's mechanisms onto a Compose canvas, with drawMechanism as the entry point. It
 * shakes the case, draws the recessed bed and clips to the case, then hands each mechanism kind to
 * its own painter. After that it layers the name tag, the hushed wash and stamp, and the strike
 * frame on top. Every timing comes from the controller's wall clock minus the timestamps it keeps
 * for each mechanism id. Every size scales off one unit, a twentieth of the shorter side, and the
 * thread layout helpers use that same unit.
 */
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
            is Cuckoo -> Unit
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

/*
 * Draws two mechanism scenes on a Compose canvas. One is threads strung between two steel pegs;
 * the other is a winding key's dial. Each draw function reads its game model (`Threads` or
 * `WindingKey`) for what to show, and `MechUi` for the moments when things happened and for live
 * input such as twist and the pointer trail. Animations come from the gap between `wall` (in
 * milliseconds) and those stored moments, so redrawing with a later `wall` advances them. Sizes
 * scale from the unit `u` or from the dial radius.
 */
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

/*
 * Draws the paper-style puzzle mechanisms and works out their layouts from the canvas size. Each
 * geometry function scales from a unit u, which is one twentieth of the shorter side, so the
 * layouts keep their proportions at any size. The draw functions rebuild their geometry from the
 * current DrawScope size and then paint it with the paper helpers. They read state from the
 * mechanism and controller: which pins are down, which tine is lit or pressed, and stage progress.
 */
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
            m.pins[i],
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

/*
 * Draws two puzzle mechanisms on a Compose canvas. The maze renderer reads the maze state and the
 * controller's wall clock, with its per-id bump and move timestamps, to draw the tray, grid, goal,
 * jewels, a fading wall flash and an eased, flinching drone. The drone's rotors spin from that
 * same clock. The knock-lock geometry helper splits the canvas into an upper area, a knob, a
 * bottom strip and a pin.
 */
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
    for (j in tray.jewels) {
        val c = g.cell(j).center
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

/*
 * Draws the wiretap mechanism in three parts placed by knockGeo: a radio with a grille and lamp, a
 * scrollable day strip, and a TUNE button. KnockCalendar supplies the lamp state and current day,
 * and MechUi supplies the drag offset, the active wheel and the last press time, which is compared
 * with wall.
 */
private fun DrawScope.drawWiretap(
    m: KnockCalendar,
    st: MechUi,
    wall: Long,
    u: Float,
    tm: TextMeasurer,
) {
    val g = knockGeo(size.width, size.height)

    // — radio: rejilla + lámpara —
    paperRect(g.radio, Color(0xFF5B4632), 1200, u * 0.4f, u * 0.2f)
    val grille = Rect(
        g.radio.left + u, g.radio.top + u,
        g.radio.left + g.radio.width * 0.55f, g.radio.bottom - u,
    )
    drawRect(Hush.night3, grille.topLeft, grille.size)
    for (k in 0 until 7) {
        // Each of the seven bars sits at the middle of its own equal band of the grille.
        val gy = grille.top + (k + 0.5f) * grille.height / 7f
        drawLine(
            Hush.night, Offset(grille.left + u * 0.5f, gy),
            Offset(grille.right - u * 0.5f, gy), strokeWidth = u * 0.3f,
        )
    }
    val lr = minOf(g.radio.height * 0.27f, u * 2.4f)
    if (m.lit) drawCircle(Hush.mustard.copy(alpha = 0.45f), lr * 2.2f, g.lamp)
    paperDisc(g.lamp, lr, if (m.lit) Hush.mustard else Color(0xFF3A2C1E), 1201, u * 0.2f)
    if (m.lit) drawCircle(Color(0xFFFFF0C0), lr * 0.45f, g.lamp)
    // When the lamp is unlit the label is empty, so no text shows.
    textAt(
        tm, if (m.lit) (if (m.litLong) "LONG" else "SHORT") else "",
        typed(u * 0.55f / density, Hush.cream), Offset(g.lamp.x, g.lamp.y + lr * 1.38f),
    )

    // — tira de días desplazable —
    val s = g.strip
    paperRect(s, Hush.cream, 1210, u * 0.35f, u * 0.12f)
    // Drag moves the strip only while wheel 0 is active, clamped to 11% of the strip width either
    // way.
    val off = if (st.wheel == 0) st.dy.coerceIn(-s.width * 0.11f, s.width * 0.11f) else 0f
    clipRect(s.left, s.top, s.right, s.bottom) {
        for (i in -2..2) {
            // día del mes con vuelta circular 1..31
            val n = (m.day - 1 + i + 31) % 31 + 1
            val cx = s.center.x + i * s.width * 0.24f + off
            // At i = ±2 with no drag, cx is 0.48 width from centre, so prox = 1 - 0.48/0.6 = 0.2,
            // giving a small, faint number.
            val prox = (1f - kotlin.math.abs(cx - s.center.x) / (s.width * 0.6f)).coerceIn(0f, 1f)
            textAt(
                tm, "$n",
                poster(
                    s.height * (0.3f + 0.3f * prox) / density,
                    Hush.night.copy(alpha = prox),
                    900,
                ),
                Offset(cx, s.center.y),
            )
        }
    }
    // ventana roja + botón
    drawRect(
        Hush.red, Offset(s.center.x - s.width * 0.12f, s.top + u * 0.3f),
        Size(s.width * 0.24f, s.height - u * 0.6f), style = Stroke(u * 0.3f),
    )
    val pr = g.pin
    // The button draws as pressed for 220 after st.pinAt, in wall's units.
    val press = wall - st.pinAt < 220
    paperDisc(pr.center, pr.width * if (press) 0.44f else 0.48f, Hush.red, 1220, if (press) 0f else u * 0.35f)
    textAt(tm, "TUNE", poster((pr.width * 0.2f) / density, Hush.cream, 900), pr.center)
}

/*
 * Draws one Mainspring's state as a tension gauge with a cam lamp and a hold button. Tension,
 * clamped to 0–1, sets both the lamp colour and the needle angle, and the holding flag changes the
 * button's colour, label and position. Sizes come from the canvas and the unit u, and wall only
 * drives the needle shiver.
 */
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
    val shiver = if (m.tension > Mainspring.WARN) sin(wall / 30f) * 2.5f else 0f
    // The needle is drawn pointing up and then rotated: tension 0 gives −90°, 0.5 gives 0°, and 1
    // gives 90°. Shiver adds up to ±2.5°, so the needle can pass either end of the scale.
    rotate(m.tension.coerceIn(0f, 1f) * 180f - 90f + shiver, gc) {
        drawLine(Hush.night, gc, Offset(gc.x, gc.y - r * 0.84f), r * 0.06f, StrokeCap.Round)
    }
    paperDisc(gc, r * 0.1f, Hush.night, 1302, 0f)

    // hold button; pressed face drops onto its shadow
    val b = holdRect(size.width, size.height)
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

/*
 * Draws the letter-wheel lock panel and works out the square layout of the maze board, both from
 * the canvas size. drawTumblers takes each wheel's letters and position from LetterWheels, the
 * drag state from MechUi and the time since the lever was pulled. It places all of these on
 * rectangles from wheelsGeo. A drag on a drum moves only that drum's letters, and a st.wheel of 5
 * stands for the lever instead.
 */
private fun DrawScope.drawTumblers(m: LetterWheels, st: MechUi, sinceLever: Long, u: Float, tm: TextMeasurer) {
    val g = wheelsGeo(size.width, size.height)
    paperRect(
        Rect(
            g.drums[0].left - u * 0.7f,
            g.drums[0].top - u * 0.7f,
            g.drums[4].right + u * 0.7f,
            g.drums[0].bottom + 0.7f * u
        ),
        Hush.brass, 900, u * 0.4f, u * 0.2f
    )
    g.drums.forEachIndexed { i, r ->
        drawRect(Hush.cream, r.topLeft, r.size)
        // колесо, которое сейчас тянут, сдвигается не больше чем на 20% высоты
        val off = if (st.wheel == i) st.dy.coerceIn(-r.height * 0.2f, r.height * 0.2f) else 0f
        clipRect(r.left, r.top, r.right, r.bottom) {
            // пять видимых букв вокруг текущей позиции колеса
            for (k in -2 until 3) {
                // Each wheel holds six letters. Adding 6 keeps the index non-negative when pos + k
                // drops below zero, so pos 1 with k -2 gives 5.
                val ch = m.wheels[i][(m.pos[i] + k + 6) % 6]
                val y = r.center.y + k * r.height * 0.27f + off
                // Letters fade with distance from the centre. With no drag, the outer letters at k
                // ±2 sit 0.54 h away, so fade is about 0.13. Size then runs from 55% to 100% of
                // its full value, and alpha is fade squared.
                val fade = 1f - abs(y - r.center.y) / (r.height * 0.62f)
                if (fade <= 0f) continue
                val style = poster(
                    r.width * 0.72f * (0.45f * fade + 0.55f) / density,
                    Hush.night.copy(alpha = (fade * fade).coerceIn(0f, 1f)),
                    900
                )
                textAt(tm, ch.toString(), style, Offset(r.center.x, y))
            }
        }
        // The dark bands over the top and bottom 28% and the red lines at ±0.17 h frame the middle
        // letter.
        drawRect(Hush.night.copy(alpha = 0.35f), r.topLeft, Size(r.width, r.height * 0.28f))
        drawRect(
            Hush.night.copy(alpha = 0.35f),
            Offset(r.left, r.bottom - r.height * 0.28f),
            Size(r.width, r.height * 0.28f)
        )
        drawLine(
            Hush.red,
            Offset(r.left, r.center.y - r.height * 0.17f),
            Offset(r.right, r.center.y - r.height * 0.17f),
            u * 0.14f
        )
        drawLine(
            Hush.red,
            Offset(r.left, r.center.y + r.height * 0.17f),
            Offset(r.right, r.center.y + r.height * 0.17f),
            u * 0.14f
        )
    }

    val lv = g.lever
    paperRect(
        Rect(lv.center.x - lv.width * 0.16f, lv.top, lv.center.x + lv.width * 0.16f, lv.bottom),
        Hush.night3, 910, u * 0.2f, u * 0.1f
    )
    // A lever pull plays as a half sine over 500 ms, peaking at 1 after 250 ms and returning to 0.
    // A live drag, capped at 0.6 of the lever height, wins when it is larger.
    val pulled = if (sinceLever in 0L..500L) sin(sinceLever / 500f * 3.1415927f) else 0f
    val drag = if (st.wheel == 5) (st.dy / lv.height).coerceIn(0f, 0.6f) else 0f
    // The knob travels from 0.6 width below the top to 0.6 width above the bottom, and the
    // animation covers at most 85% of that span.
    val ky = lv.top + lv.width * 0.6f + (lv.height - lv.width * 1.2f) * max(0.85f * pulled, drag)
    paperRect(
        Rect(lv.center.x - lv.width * 0.1f, lv.top + lv.width * 0.3f, lv.center.x + lv.width * 0.1f, ky),
        Hush.steel, 911, u * 0.2f, u * 0.05f
    )
    paperDisc(Offset(lv.center.x, ky), lv.width * 0.44f, Hush.red, 912, u * 0.35f)
    drawCircle(
        Color.White.copy(alpha = 0.25f),
        lv.width * 0.12f,
        Offset(lv.center.x - lv.width * 0.13f, ky - lv.width * 0.14f)
    )
}

private fun mazeGeo(w: Float, h: Float): MazeGeo {
    val u = minOf(w, h) / 20f
    val board = minOf(w - u * 5f, h - u * 5.6f)
    // The board is six cells by six.
    val cell = board / 6f
    val left = (w - board) / 2f
    // For a 400 x 800 canvas this gives u 20, board 300, cell 50, left 50 and top 266.
    val top = u * 3.6f + (h - u * 5.6f - board) / 2f   // сверху отступ 3.6u, снизу 2u
    return MazeGeo(Rect(Offset(left, top), Size(board, board)), cell)
}
