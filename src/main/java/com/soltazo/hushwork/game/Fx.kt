/*
 * Particle effects for the game. The burst methods (hush, strike, burst, bloom) call spawn to put
 * particles in free slots, each with a kind, position, velocity, lifetime, size, color and random
 * rotation. step ages every live slot, frees the expired ones, applies gravity or drag, moves the
 * particles and bounces cogs and coils on floor. draw paints each live slot by kind, fading it by
 * the fraction of life left. All state lives in slot-indexed arrays where a null kind marks a free
 * slot, so a caller would typically set floor, call step each frame, and then call draw.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.lerp

import com.soltazo.hushwork.ui.theme.Hush

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Fixed-size particle pool: parallel arrays with slot recycling, stepped with plain Euler
 * integration and drawn as primitives. Forces and sizes scale by the caller's `unit`.
 */
class Fx(cap: Int = 260) {
    // Parallel arrays keep the hot loop allocation-free.
    private val kind = arrayOfNulls<Bit>(cap)
    /**
     * Positions are in pixels. Velocities are scaled by ten in step, so a vx of 10 moves a
     * particle 100 px per second.
     */
    private val x = FloatArray(cap); private val y = FloatArray(cap)
    private val vx = FloatArray(cap); private val vy = FloatArray(cap)
    /**
     * life counts down in seconds and max keeps the starting lifetime; draw divides the two to get
     * a fade fraction from 1 down to 0.
     */
    private val life = FloatArray(cap); private val max = FloatArray(cap)
    /**
     * sz is the particle size in pixels, rot is in degrees, and spin is in degrees per second.
     */
    private val sz = FloatArray(cap); private val rot = FloatArray(cap)
    private val spin = FloatArray(cap)
    private val col = arrayOfNulls<Color>(cap)
    private val capacity = cap
    /**
     * A single Path shared by every cog draw, reset on each use so drawing allocates nothing.
     */
    private val path = Path()
    /**
     * The slot where the next free-slot search begins; it moves just past the last slot filled.
     */
    private var next = 0

    /** Floor y (px) that cogs and coils bounce on; unbounded by default. */
    var floor: Float = Float.MAX_VALUE

    private fun spawn(
        t: Bit, px: Float, py: Float, pvx: Float, pvy: Float, life0: Float, size: Float, color: Color,
    ) {
        // Look for a free slot from [next]; when the pool is full, the slot at [next] is overwritten.
        var i = next
        // tries stops the scan after capacity steps. If all 260 slots are live with next at 5, i
        // wraps back to 5 and that slot is overwritten.
        var tries = 0
        while (kind[i] != null && tries < capacity) { i = (i + 1) % capacity; tries++ }
        kind[i] = t; x[i] = px; y[i] = py; vx[i] = pvx; vy[i] = pvy
        life[i] = life0; max[i] = life0; sz[i] = size
        // Starting angle is 0 to 360 degrees and spin is between -540 and 540 degrees per second.
        rot[i] = Random.nextFloat() * 360f; spin[i] = (Random.nextFloat() * 2f - 1f) * 540f
        col[i] = color
        next = (i + 1) % capacity
    }

    // ── bursts ───────────────────────────────────────────────────────────────

    /** Teal ring plus a gold/mustard spark spray at [c]. */
    fun hush(c: Offset, unit: Float) {
        // Rings stay in place; draw makes them grow and fade.
        spawn(Bit.RING, c.x, c.y, 0f, 0f, 0.55f, 3.2f * unit, Hush.tealLamp)
        repeat(16) {
            val a = Random.nextFloat() * 2f * PI
            // Speed runs from 6 to 15 units. Subtracting 4 units from vy tilts the spray upward,
            // since screen y grows downward.
            val s = (6f + Random.nextFloat() * 9f) * unit
            spawn(
                Bit.SPARK, c.x, c.y, (cos(a) * s).toFloat(), (sin(a) * s).toFloat() - 4f * unit,
                0.5f + Random.nextFloat() * 0.4f, (0.18f + Random.nextFloat() * 0.14f) * unit,
                if (Random.nextBoolean()) Hush.gold else Hush.mustard,
            )
        }
    }

    /** A red ring plus a short red spark snap at [c]. */
    fun strike(c: Offset, unit: Float) {
        spawn(Bit.RING, c.x, c.y, 0f, 0f, 0.45f, 2.4f * unit, Hush.red)
        repeat(6) {
            val a = Random.nextFloat() * 2f * PI
            spawn(
                Bit.SPARK, c.x, c.y, (cos(a) * unit * 7.0).toFloat(), (sin(a) * unit * 7.0).toFloat(),
                0.35f, 0.16f * unit, Hush.red,
            )
        }
    }

    /** Cogs, coils and sparks thrown upward from [c]. */
    fun burst(c: Offset, unit: Float) {
        repeat(26) {
            // -PI/2 points straight up. A random value of 0 gives -1.25 - 1.571 = -2.82 rad, which
            // throws the cog up and to the left.
            val a = (Random.nextFloat() * 2f - 1f) * 1.25 - PI / 2 // upward fan, wide spread
            val s = (12f + Random.nextFloat() * 18f) * unit
            spawn(
                Bit.COG, c.x, c.y, (cos(a) * s).toFloat(), (sin(a) * s).toFloat(),
                2.2f + Random.nextFloat() * 1f,
                (0.55f + Random.nextFloat() * 0.7f) * unit,
                if (Random.nextInt(3) == 0) Hush.steel else Hush.brass,
            )
        }
        repeat(9) {
            val a = (Random.nextFloat() * 2f - 1f) * 1.1 - PI / 2
            val s = (10f + Random.nextFloat() * 14f) * unit
            spawn(
                Bit.COIL, c.x, c.y, (cos(a) * s).toFloat(), (sin(a) * s).toFloat(),
                2.2f, (0.7f + Random.nextFloat() * 0.4f) * unit, Hush.steel,
            )
        }
        repeat(40) {
            val a = Random.nextFloat() * 2f * PI
            val s = (6f + Random.nextFloat() * 16f) * unit
            spawn(
                Bit.SPARK, c.x, c.y, (cos(a) * s).toFloat(), (sin(a) * s).toFloat() - 8f * unit,
                0.8f + Random.nextFloat() * 0.5f, 0.2f * unit,
                if (Random.nextBoolean()) Hush.mustard else Hush.gold,
            )
        }
    }

    /** Slow rising dust plus a mustard ring at [c]. */
    fun bloom(c: Offset, unit: Float) {
        repeat(34) {
            // Dust starts up to 5 units to either side of c, drifts sideways slowly and rises at 3
            // to 9 units.
            spawn(
                Bit.DUST, c.x + (Random.nextFloat() * 2f - 1f) * unit * 5f, c.y,
                (Random.nextFloat() * 2f - 1f) * unit * 2f, -unit * (3f + Random.nextFloat() * 6f),
                1.4f + Random.nextFloat() * 1f, (0.12f + Random.nextFloat() * 0.2f) * unit,
                if (Random.nextBoolean()) Hush.mustard else Hush.gold,
            )
        }
        spawn(Bit.RING, c.x, c.y, 0f, 0f, 0.9f, 8f * unit, Hush.mustard)
    }

    // ── integrate + draw ─────────────────────────────────────────────────────

    /** [dt] in seconds; [unit] scales gravity. */
    fun step(dt: Float, unit: Float) {
        for (i in 0 until capacity) {
            val t = kind[i] ?: continue
            life[i] -= dt
            // Clearing kind frees the slot so spawn can reuse it.
            if (life[i] <= 0f) { kind[i] = null; continue }
            if (t == Bit.COG || t == Bit.COIL || t == Bit.SPARK) { // gravity
                // Gravity adds 46 units per second to vy; positive vy moves a particle down the
                // screen.
                vy[i] += 46f * unit * dt
            }
            // Dust damping is applied once per call, not per second, so the amount of slowing
            // depends on how often step runs.
            if (t == Bit.DUST) { vx[i] *= 0.98f; vy[i] *= 0.985f }
            // With vx = 10 and dt = 0.016, x moves by 1.6 px.
            x[i] += vx[i] * dt * 10f
            y[i] += vy[i] * dt * 10f
            rot[i] += spin[i] * dt
            // A bounce only happens while moving down past floor. vy flips and keeps 32% of its
            // speed, so each bounce is smaller. With the default floor this never triggers.
            if (y[i] > floor && vy[i] > 0f && (t == Bit.COG || t == Bit.COIL)) {
                y[i] = floor; vy[i] *= -0.32f; vx[i] *= 0.7f; spin[i] *= 0.6f // settle + skitter on the floor
            }
        }
    }

    /**
     * Becomes false once every slot has expired, so a caller can stop stepping and drawing.
     */
    val active: Boolean get() = kind.any { it != null }

    fun draw(d: DrawScope) {
        for (i in 0 until capacity) {
            val t = kind[i] ?: continue
            // f starts at 1 at spawn and falls toward 0.
            val f = life[i] / max[i]
            val c = col[i]!!
            val s = sz[i]
            val at = Offset(x[i], y[i])
            when (t) {
                // Sparks fade with f and shrink from full size to half size.
                Bit.SPARK -> d.drawCircle(c.copy(alpha = f.coerceIn(0f, 1f)), radius = s * (0.5f + 0.5f * f), center = at)
                // Dust alpha stays capped at 0.9 until f drops below about 0.64, then fades out.
                Bit.DUST -> d.drawCircle(c.copy(alpha = (f * 1.4f).coerceIn(0f, 0.9f)), radius = s, center = at)
                Bit.RING -> {
                    // g rises from 0 to 1, so the ring grows from a quarter of s to 1.25 s while
                    // its alpha and stroke width shrink.
                    val g = 1f - f
                    d.drawCircle(
                        c.copy(alpha = 0.9f * f), radius = s * (0.25f + g), center = at,
                        style = Stroke(width = (1f + 0.12f * s * f)),
                    )
                }
                // Alpha f*3 keeps a cog opaque until its last third of life. With a 2.2 s life, it
                // fades over the final 0.73 s.
                Bit.COG -> d.rotate(rot[i], at) { cog(at, s, c, (f * 3f).coerceIn(0f, 1f)) }
                Bit.COIL -> d.rotate(rot[i], at) {
                    val a = (f * 3f).coerceIn(0f, 1f)
                    val turns = 4
                    // Dark outline pass, then the colored wire on top.
                    repeat(turns) { k ->
                        val cx = at.x - s * 0.5f + k * s * 0.28f
                        drawOval(
                            Hush.night.copy(alpha = a), Offset(cx, at.y - s * 0.35f),
                            Size(s * 0.3f, s * 0.7f), style = Stroke(width = s * 0.16f),
                        )
                    }
                    repeat(turns) { k ->
                        val cx = at.x - s * 0.5f + k * s * 0.28f
                        drawOval(
                            c.copy(alpha = a), Offset(cx, at.y - s * 0.35f),
                            Size(s * 0.3f, s * 0.7f), style = Stroke(width = s * 0.08f),
                        )
                    }
                }
            }
        }
    }

    // A gear: 8 teeth + hub + highlight.
    private fun DrawScope.cog(c: Offset, r: Float, body: Color, a: Float) {
        val p = path
        p.reset()
        val teeth = 8
        // There are 16 segments, each PI/8 wide and centered on k*PI/8. Even segments sit at full
        // radius to form teeth, and odd ones at 0.78 r form gaps, which closes the outline around
        // 2PI.
        for (k in 0 until teeth * 2) {
            val ang = k.toDouble() * PI / teeth
            val rr = if (k % 2 == 0) r else r * 0.78f
            val a0 = ang - PI / teeth / 2.0; val a1 = ang + PI / teeth / 2.0
            val x0 = c.x + cos(a0).toFloat() * rr; val y0 = c.y + sin(a0).toFloat() * rr
            val x1 = c.x + cos(a1).toFloat() * rr; val y1 = c.y + sin(a1).toFloat() * rr
            if (k == 0) p.moveTo(x0, y0) else p.lineTo(x0, y0)
            p.lineTo(x1, y1)
        }
        p.close()
        // The outline is stroked first, then the fill goes on top, lightened 10% toward white, so
        // only the outer half of the stroke shows.
        drawPath(p, Hush.night.copy(alpha = a), style = Stroke(width = r * 0.22f))
        drawPath(p, lerp(body, Color.White, 0.1f).copy(alpha = a))
        // A dark hub disc is drawn over the center of the filled body.
        drawCircle(Hush.night.copy(alpha = a), radius = r * 0.28f, center = c)
        // highlight streak
        drawLine(
            Color.White.copy(alpha = a * 0.4f),
            Offset(c.x - 0.5f * r, c.y - 0.3f * r), Offset(c.x - 0.2f * r, c.y - 0.55f * r),
            strokeWidth = r * 0.12f, cap = StrokeCap.Round,
        )
    }
}
