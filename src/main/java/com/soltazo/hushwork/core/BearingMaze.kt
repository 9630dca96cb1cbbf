/*
 * Tracks one maze ball. roll moves it, bumps at the edges, strikes at walls and hushes at the
 * goal, and the companion picks a random tray and endpoints.
 */
package com.soltazo.hushwork.core

// Bearing maze on a 6x6 tray: each roll moves the ball one cell. A wall in the way is a strike;
// the tray's edge is just a bump and the ball stays put.
class BearingMaze(val tray: Int, start: Int, val goal: Int) : Mech(Kind.MAZE) {
    var ball: Int = start
        private set
    var bumped: Dir? = null  // direction of the last blocked roll
        private set

    fun roll(d: Dir): Out {
        if (hushed) return Out.NONE
        val x = ball % 6 + d.dx; val y = ball / 6 + d.dy
        // Leaving the grid only records the bump, and the ball stays where it is.
        if (x !in 0..5 || y !in 0..5) { bumped = d; return Out.NONE }
        // A wall also records the bump but counts as a strike, and the ball does not move.
        if (!Trays.all[tray].open(ball, d)) { bumped = d; return strike(Why.WALL) }
        bumped = null
        ball = y * 6 + x
        return if (ball == goal) hush() else Out.MOVED
    }
    companion object {
        // Start and goal off the jewels and at least 7 steps apart.
        fun roll(r: Rng): BearingMaze {
            val t = r.int(Trays.all.size); val tray = Trays.all[t]
            // Picks are retried until they fit, so a tray with no qualifying pair would loop here
            // forever.
            while (true) {
                val start = r.int(36); val goal = r.int(36)
                if (!tray.jewels.contains(start) && !tray.jewels.contains(goal) && tray.dist(start)[goal] >= 7) {
                    return BearingMaze(t, start, goal)
                }
            }
        }
    }
}
