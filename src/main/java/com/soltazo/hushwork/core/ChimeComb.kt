/*
 * Runs a repeat-the-melody puzzle: tick replays the first stage notes, and press checks the
 * player's echo, growing stage until the whole melody is done. A press resets idle, which halts
 * the replay.
 */
package com.soltazo.hushwork.core

/** Chime comb. Repeat the growing melody on the tines. */
class ChimeComb(val layout: List<Tine>, val melody: List<Tine>) : Mech(Kind.COMB) {
    var stage = 1
        private set
    var entered = 0
        private set
    private var loop = 0L
    private var idle = 2000L
    var lit: Tine? = null
        private set

    fun press(t: Tine, s: Session): Out {
        if (hushed) return Out.NONE
        idle = 0
        loop = 0
        lit = null
        // The expected tine is the melody note passed through combMap with the serial vowel fact
        // and the strike count, so the right answer can change after a strike.
        if (t != combMap(s.facts.serialHasVowel, s.strikes, melody[entered])) {
            entered = 0
            return strike(Why.WRONG_TINE)
        }
        entered++
        if (entered < stage) return Out.MOVED
        // With three notes, finishing stage 3 makes stage 4 and hushes the comb; otherwise idle
        // restarts at 1700, so the replay resumes 900 ms later.
        entered = 0
        stage++
        return if (stage > melody.size) hush() else { idle = 1700L; Out.MOVED }
    }

    override fun tick(dt: Long, s: Session) {
        if (hushed) {
            lit = null
            return
        }
        idle += dt
        if (idle < WAIT) {
            lit = null
            return
        }
        // At stage 2 the cycle is 2 × 640 + 2200 = 3480 ms, and each note lights for the first 420
        // ms of its slot.
        loop = (loop + dt) % (NOTE * stage + PAUSE)
        val i = (loop / NOTE).toInt()
        val cur = if (i < stage && loop % NOTE < LIT) melody[i] else null
        if (cur != null && cur != lit) s.emit(Ev.Note(this, cur))
        lit = cur
    }

    companion object {
        const val NOTE = 640L
        const val LIT = 420L
        const val PAUSE = 2200L
        const val WAIT = 2600L
        const val NEXT_STAGE_DELAY = 900L

        /** A fresh comb: shuffled layout of the tines and a random melody. */
        fun roll(r: Rng): ChimeComb {
            val layout = r.shuffled(Tine.entries)
            val melody = List(r.range(3, 5)) { Tine.entries[r.int(4)] }
            return ChimeComb(layout, melody)
        }
    }
}
