/*
 * Models a 6x6 maze of 36 cells, where each wall mask has one bit per Dir, and finds step
 * distances through open sides.
 */
package com.soltazo.hushwork.core

class Tray(val walls: IntArray, val jewels: List<Int>) {
    fun open(c: Int, d: Dir): Boolean = walls[c] and (1 shl d.ordinal) == 0

    fun dist(a: Int): IntArray {
        // Cells still at -1 when the search ends cannot be reached from a.
        val d = IntArray(36) { -1 }
        d[a] = 0
        val q = ArrayDeque(listOf(a))
        while (q.isNotEmpty()) {
            val c = q.removeFirst()
            for (k in Dir.entries) {
                if (open(c, k)) {
                    // A row is six cells wide, and there is no bounds check here, so edge walls
                    // must stay closed.
                    val n = c + k.dx + k.dy * 6
                    if (d[n] < 0) {
                        d[n] = d[c] + 1
                        q.add(n)
                    }
                }
            }
        }
        return d
    }
}
