/*
 * Holds a rolled row of threads, takes the one correct index from threadsRule, and records each
 * cut so every thread can be snipped once.
 */
package com.soltazo.hushwork.core

class Threads(val threads: List<Thread>, f: Facts) : Mech(Kind.THREADS) {
    val cut = BooleanArray(threads.size)

    val rule: Int
    val answer: Int

    init {
        val (r, a) = threadsRule(threads, f)
        rule = r
        answer = a
    }

    fun snip(i: Int): Out {
        // Snipping a cut thread or a hushed mech returns NONE and adds no strike.
        if (hushed || cut[i]) return Out.NONE
        cut[i] = true
        return if (i == answer) hush() else strike(Why.WRONG_THREAD)
    }

    companion object {
        fun roll(r: Rng, f: Facts): Threads {
            val n = r.range(3, 6)
            // Each thread takes a Silk from r.int(6) and a bead flag from r.chance(0.3).
            return Threads(List(n) { Thread(Silk.entries[r.int(6)], r.chance(0.3)) }, f)
        }
    }
}
