/*
 * Models a key mech where keyRule uses the bow, finish and word to decide whether it must be
 * wound, and tellClicks turns the tell into a target count. A turn runs press, then clicks, then
 * release, and release grades the clicks counted since press and clears them.
 */
package com.soltazo.hushwork.core

class WindingKey(val bow: Bow, val finish: Finish, val word: Word, val tell: Tell, f: Facts) : Mech(Kind.KEY) {
    var clicks = 0
        private set
    var held = false
        private set

    val rule: Int
    val wind: Boolean

    init {
        val (r, w) = keyRule(bow, finish, word, f)
        rule = r
        wind = w
    }

    val target = tellClicks(tell, f)

    fun press(): Out {
        if (hushed) return Out.NONE
        held = true
        clicks = 0
        return Out.NONE
    }

    /**
     * Clicks stop at nine, and any click without a held press returns NONE.
     */
    fun click(): Out = if (!hushed && held && clicks < 9) {
        clicks++
        Out.MOVED
    } else {
        Out.NONE
    }

    fun release(): Out {
        if (hushed || !held) return Out.NONE
        held = false
        val c = clicks
        clicks = 0
        return when {
            // A key that must not be wound is hushed only if it is released with zero clicks.
            !wind && c == 0 -> hush()
            !wind -> strike(Why.KEY_TURNED)
            c == 0 -> strike(Why.KEY_NOT_WOUND)
            c == target -> hush()
            else -> strike(Why.KEY_COUNT)
        }
    }

    /**
     * Drops a held turn without grading it or striking.
     */
    internal fun cancel() {
        held = false
        clicks = 0
    }

    companion object {
        fun tellClicks(t: Tell, f: Facts): Int = when (t) {
            Tell.AMBER -> 3
            Tell.ROSE -> 5
            Tell.TEAL -> 4
            // For WHITE the target depends on f.keys, so two keys give three clicks.
            Tell.WHITE -> f.keys + 1
        }

        fun roll(r: Rng, f: Facts): WindingKey = WindingKey(
            Bow.entries[r.int(4)],
            Finish.entries[r.int(4)],
            Word.entries[r.int(4)],
            Tell.entries[r.int(4)],
            f
        )
    }
}
