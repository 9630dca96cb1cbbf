/*
 * Builds eight fixed trays once, each from its own seeded Rng and its own jewel pair. carve is a
 * depth-first backtracker: every cell starts fully walled, the walk steps to a random unseen
 * neighbour and opens the shared side on both cells, then backs up when it is stuck, until every
 * cell is seen.
 */
package com.soltazo.hushwork.core

object Trays {
    private val rubies = listOf(
        listOf(7, 28), listOf(10, 31), listOf(2, 33), listOf(13, 22),
        listOf(5, 24), listOf(16, 35), listOf(0, 21), listOf(18, 27)
    )

    val all: List<Tray> = rubies.mapIndexed { i, j -> Tray(carve(Rng(2_056_982_528L + i * 7919L)), j) }

    private fun carve(r: Rng): IntArray {
        // The value 15 sets all four wall bits.
        val w = IntArray(36) { 15 }
        val seen = BooleanArray(36)
        val stack = ArrayDeque<Int>()
        var c = r.int(36)
        seen[c] = true
        stack.add(c)
        while (stack.isNotEmpty()) {
            c = stack.last()
            val x = c % 6
            val y = c / 6
            val opts = Dir.entries.filter { d ->
                val nx = x + d.dx
                val ny = y + d.dy
                nx in 0..5 && ny in 0..5 && !seen[ny * 6 + nx]
            }
            if (opts.isEmpty()) {
                stack.removeLast()
                continue
            }
            val d = r.pick(opts)
            val n = c + d.dx + d.dy * 6
            w[c] = w[c] and (1 shl d.ordinal).inv()
            // Using (ordinal + 2) % 4 as the back wall relies on Dir placing opposite directions
            // two apart.
            w[n] = w[n] and (1 shl ((d.ordinal + 2) % 4)).inv()
            seen[n] = true
            stack.add(n)
        }
        return w
    }
}
