/*
 * Plays whole sessions from named Ledger entries: solving every finite mechanism by its rule to a
 * win, a third strike that loses, the patrol clock speeding up after a strike until midnight, and
 * an untimed lesson. The solve helper sends each move through the Session instead of the
 * mechanism, so strikes, phase and events are kept. drain hands back the queued events, and the
 * last one must be Won or Lost.
 */
package com.soltazo.hushwork.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest {
    private fun session(name: String) = Ledger.all.first { it.name == name }.let { Session(it.spec, it.seed) }

    /** Solves one mechanism the way its panel's rule says, move by move. */
    private fun solve(s: Session, m: Mech) {
        when (m) {
            is Threads -> s.snip(m, m.answer)
            is WindingKey -> { s.press(m); if (m.wind) repeat(m.target) { s.click(m) }; s.release(m) }
            is PinBarrel -> m.order.forEach { s.press(m, m.pins.indexOf(it)) }
            is ChimeComb -> for (stage in 1..m.melody.size) for (i in 0 until stage)
                s.press(m, combMap(s.facts.serialHasVowel, s.strikes, m.melody[i]))
            is LetterWheels -> { for (w in 0 until 5) while (m.shown[w] != m.answer[w]) s.roll(m, w, 1); s.pull(m) }
            is BearingMaze -> {
                val tray = Trays.all[m.tray]; val d = tray.dist(m.goal)
                // Rolls to an open neighbour one step closer to the goal; ball + dx + dy * 6 is
                // that neighbour's index in the 6-wide grid.
                while (!m.hushed) s.roll(m, Dir.entries.first { tray.open(m.ball, it) && d[m.ball + it.dx + it.dy * 6] == d[m.ball] - 1 })
            }
            is KnockCalendar -> { s.turn(m, m.answer - m.day); s.set(m) }
            else -> {}
        }
    }

    @Test fun everyLockSolvedByItsRuleWinsTheCommission() {
        val s = session("Engraving Room")
        assertEquals(7, s.finite.size)
        for (m in s.finite) { assertEquals(Phase.RUNNING, s.phase); solve(s, m); assertTrue("${m.kind}", m.hushed) }
        assertEquals(Phase.WON, s.phase)
        assertEquals(0, s.strikes)
        assertEquals(Ev.Won, s.drain().last())
    }

    @Test fun thirdStrikeLosesAndStopsTheRun() {
        val s = session("The Pawnshop")
        val key = s.mechs.filterIsInstance<WindingKey>().single()
        // A winding key released unclicked strikes with KEY_NOT_WOUND; a non-winding key is
        // clicked first, so it strikes with KEY_TURNED.
        val why = if (key.wind) Why.KEY_NOT_WOUND else Why.KEY_TURNED
        repeat(3) { s.press(key); if (!key.wind) s.click(key); assertEquals(Out.STRIKE, s.release(key)) }
        assertEquals(Phase.LOST, s.phase)
        assertEquals(Cause(false, Kind.KEY, why), s.cause)
        assertEquals(Ev.Lost(s.cause!!), s.drain().last())
        // Once the run is lost, moves return NONE.
        assertEquals(Out.NONE, s.snip(s.mechs.filterIsInstance<Threads>().single(), 0))
    }

    @Test fun patrolClockRunsFasterPerStrikeAndEndsAtMidnight() {
        val s = session("The Pawnshop")
        // 1001 ms of a 300-second clock leaves 298999 ms, and the single Second event reports 299.
        s.tick(1001)
        assertEquals(Ev.Second(299), s.drain().single())
        val threads = s.mechs.filterIsInstance<Threads>().single()
        s.snip(threads, (threads.answer + 1) % threads.threads.size)
        s.tick(1000)
        // After one strike, 1000 ms of ticks take 1250 ms off the clock, 1.25 times the normal
        // rate.
        assertEquals(300_000L - 1001 - 1250, s.timeLeft)
        while (s.phase == Phase.RUNNING) s.tick(1000)
        // Running out at midnight gives a cause with no kind or reason, and timeLeft stops at 0.
        assertEquals(Cause(true, null, null), s.cause)
        assertEquals(0L, s.timeLeft)
    }

    @Test fun untimedLessonNeverRunsOut() {
        val s = Session(Ledger.all[0].spec, Ledger.all[0].seed)
        repeat(700) { s.tick(1000) }
        assertEquals(Phase.RUNNING, s.phase)
    }
}
