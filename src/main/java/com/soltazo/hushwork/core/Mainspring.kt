/*
 * Models a spring whose tension creeps up each tick, scaled by session pace, and drains while
 * held. Crossing WARN emits one warning, and reaching 1 resets tension and strikes.
 */
package com.soltazo.hushwork.core

class Mainspring : Mech(Kind.MAINSPRING) {
    companion object {
        const val CREEP_MS = 42_000f   // ms to reach full tension untouched, at pace 1
        const val BLEED_MS = 2_600f    // ms for held tension to drain from full
        const val WARN = 0.72f
    }

    var tension = 0f; private set
    var holding = false
    private var warned = false

    override fun tick(dt: Long, s: Session) {
        tension = if (holding) (tension - dt / BLEED_MS).coerceAtLeast(0f)
                  else tension + dt / CREEP_MS * s.pace
        if (tension >= WARN && !warned) { warned = true; s.emit(Ev.Warn(this)) }
        // Re-arms the warning only below 0.62, so jitter near 0.72 doesn't repeat it.
        if (tension < WARN - 0.10f) warned = false
        if (tension >= 1f) { tension = 0f; warned = false; lastWhy = Why.SPRING; s.strike(this) }
    }
}
