/*
 * A four-pin mechanism hushed by pressing its pins in a fixed order. roll builds a random barrel
 * whose order solve can rebuild from the pins alone, and press advances progress through that
 * order one pin at a time.
 */
package com.soltazo.hushwork.core

class PinBarrel(
    val pins: List<Int>,          // the four glyphs, in barrel position order
    val order: List<Int>,         // press order that hushes the barrel
    val column: Int,
) : Mech(Kind.BARREL) {
    val down = BooleanArray(4)
    var progress = 0
        private set

    fun press(pos: Int): Out {
        // Hushed barrels and already-down pins ignore presses; a wrong pin strikes but keeps
        // progress, so the player resumes at the same step.
        if (hushed || down[pos]) return Out.NONE
        return if (pins[pos] != order[progress]) strike(Why.WRONG_PIN)
        else {
            down[pos] = true; progress++
            if (progress == 4) hush() else Out.MOVED
        }
    }

    /** Three glyphs come from one column and one from outside it.
     *  Rejection-sample until exactly one column holds three of the four. */
    companion object {
        fun roll(r: Rng): PinBarrel {
            while (true) {
                val c = r.int(Glyphs.columns.size)
                val col = Glyphs.columns[c]
                val three = r.shuffled(col).take(3)
                val solo = (0 until Glyphs.count).filterNot { it in col }.let { r.pick(it) }
                val four = three + solo
                val strong = Glyphs.columns.count { cc -> four.count { it in cc } >= 3 }
                // Columns may overlap, so another column could also hold three of the four;
                // retrying keeps the answer unique.
                if (strong != 1) continue
                val order = col.filter { it in three } + solo
                return PinBarrel(r.shuffled(four), order, c)
            }
        }

        fun solve(pins: List<Int>): List<Int>? {
            val c = Glyphs.columns.singleOrNull { col -> pins.count { it in col } >= 3 } ?: return null
            if (pins.all { it in c }) return null
            return c.filter { it in pins } + pins.first { it !in c }
        }
    }
}
