/*
 * Checks the single rule functions and mechanisms against hand-picked facts: thread cuts, key
 * counts and clicks, comb mapping, cuckoo chains, pin barrel order, maze walls, knock days, letter
 * wheels and the mainspring. The cuckoo and mainspring tests drive a Session built from a Ledger
 * entry with timed turned off, so the clock cannot end the run while ticks advance the mechanism.
 */
package com.soltazo.hushwork.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Every badge is placed on the LEFT side with its lit flag, and the feet are always BALL.
     */
    private fun facts(serial: String = "KBX-407", left: Int = 1, right: Int = 1, vararg lit: Pair<Badge, Boolean>) =
        Facts(serial, left, right, lit.map { Side.LEFT to BadgeMark(it.first, it.second) }, Feet.BALL)
    /**
     * Marks the thread at index bead; the default -1 marks none.
     */
    private fun t(vararg s: Silk, bead: Int = -1) = s.mapIndexed { i, c -> Thread(c, i == bead) }

    @Test fun threadsRuleTakesTheFirstMatchingBranch() {
        val f = facts()
        // Each case changes one property of the one before it; for example, dropping the bead from
        // the second case turns 2 to 2 into 3 to 1, so the bead branch must be tried first.
        assertEquals(1 to 1, threadsRule(t(Silk.SOOT, Silk.SOOT, Silk.SOOT, bead = 2), f))
        assertEquals(2 to 2, threadsRule(t(Silk.CRIMSON, Silk.SAFFRON, Silk.SAFFRON, bead = 2), f))
        assertEquals(3 to 1, threadsRule(t(Silk.CRIMSON, Silk.SAFFRON, Silk.SAFFRON), f))
        assertEquals(4 to 0, threadsRule(t(Silk.CRIMSON, Silk.SOOT, Silk.SAFFRON), f))
        // Four threads: one ivory counts only with an even last digit.
        val four = t(Silk.SOOT, Silk.IVORY, Silk.INDIGO, Silk.CRIMSON)
        // The two facts differ only in the serial's last digit, 2 against 7, and give 1 to 1
        // against 3 to 3.
        assertEquals(1 to 1, threadsRule(four, facts("KBX-402")))
        assertEquals(3 to 3, threadsRule(four, f))
        // Only the MOON badge's lit flag differs between these two cases.
        assertEquals(1 to 4, threadsRule(t(Silk.VERDIGRIS, Silk.SOOT, Silk.SOOT, Silk.SOOT, Silk.VERDIGRIS), facts(lit = arrayOf(Badge.MOON to true))))
        assertEquals(2 to 2, threadsRule(t(Silk.VERDIGRIS, Silk.SOOT, Silk.SOOT, Silk.SOOT, Silk.VERDIGRIS), facts(lit = arrayOf(Badge.MOON to false))))
        // Only the serial's middle letter differs from the next case, and the result changes from
        // 1 to 3 to 5 to 4.
        assertEquals(1 to 3, threadsRule(t(Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON), facts("KAX-407")))
        assertEquals(5 to 4, threadsRule(t(Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON, Silk.CRIMSON), f))
    }

    @Test fun keyRuleOrderAndTellCounts() {
        val f = facts()
        assertEquals(1 to false, keyRule(Bow.CRESCENT, Finish.VERMILION, Word.REST, f))
        assertEquals(2 to false, keyRule(Bow.HEART, Finish.VERMILION, Word.WIND, f))
        assertEquals(3 to true, keyRule(Bow.HEART, Finish.VERMILION, Word.TURN, f))
        // Swapping VERMILION for BRASS with the same bow and word raises the result from 3 to 7.
        assertEquals(7 to true, keyRule(Bow.HEART, Finish.BRASS, Word.TURN, f))
        assertEquals(3, WindingKey.tellClicks(Tell.WHITE, f))
        val key = WindingKey(Bow.HEART, Finish.BRASS, Word.TURN, Tell.ROSE, f)
        key.press(); repeat(4) { key.click() }
        assertEquals(Out.STRIKE, key.release()); assertEquals(Why.KEY_COUNT, key.lastWhy)
        // A struck release leaves the key usable: a second press with five clicks hushes it.
        key.press(); repeat(5) { key.click() }
        assertEquals(Out.HUSHED, key.release())
    }

    @Test fun combMapFollowsVowelAndStrikesAndClampsAtTwo() {
        // With a vowel and one strike, the third tine maps to ROSE.
        assertEquals(Tine.ROSE, combMap(true, 1, Tine.entries[2]))
        // Strike counts above two map as two, so 5 and 2 give the same tine.
        assertEquals(combMap(false, 2, Tine.INDIGO), combMap(false, 5, Tine.INDIGO))
        assertEquals(Tine.VERDIGRIS, combMap(false, 0, Tine.entries[0]))
    }

    @Test fun cuckooRuleAndItsWindow() {
        assertEquals(Chain.RIGHT, cuckooRule(Token.SUN, facts(lit = arrayOf(Badge.ROSE to true))))
        assertEquals(Chain.LEFT, cuckooRule(Token.SUN, facts(lit = arrayOf(Badge.ROSE to false))))
        assertEquals(Chain.LEFT, cuckooRule(Token.MOON, facts(left = 2, right = 0)))
        assertEquals(Chain.RIGHT, cuckooRule(Token.STAR, facts()))
        assertEquals(Chain.RIGHT, cuckooRule(Token.COMET, facts(lit = arrayOf(Badge.BELL to true))))
        // A window left open strikes late once it runs out.
        val s = Ledger.all.first { it.spec.cuckoo }.let { Session(it.spec.copy(timed = false), it.seed) }
        val c = s.cuckoo!!
        // After the window opens, WINDOW / 100 ticks of 100 ms run it out, which must give exactly
        // one strike with CUCKOO_LATE.
        while (!c.open) s.tick(100)
        repeat((Cuckoo.WINDOW / 100).toInt()) { s.tick(100) }
        assertEquals(1, s.strikes); assertEquals(Why.CUCKOO_LATE, c.lastWhy)
        while (!c.open) s.tick(100)
        // Picks the chain cuckooRule does not give for the shown token, so the pull is sure to be
        // wrong; it strikes and closes the window.
        val wrong = if (cuckooRule(c.token!!, s.facts) == Chain.LEFT) Chain.RIGHT else Chain.LEFT
        s.pull(c, wrong)
        assertEquals(2, s.strikes); assertEquals(false, c.open)
    }

    @Test fun pinBarrelSolveNeedsExactlyOneStrongColumn() {
        // [3, 25, 0, 11] solves to [0, 11, 3, 25], while the next two pin sets have no answer and
        // give null.
        assertEquals(listOf(0, 11, 3, 25), PinBarrel.solve(listOf(3, 25, 0, 11)))
        assertNull(PinBarrel.solve(listOf(0, 7, 11, 3)))
        assertNull(PinBarrel.solve(listOf(0, 12, 5, 14)))
        val b = PinBarrel.roll(Rng(5))
        // Seed 5 makes the roll repeatable, and solve must rebuild the barrel's own order from its
        // pins.
        assertEquals(b.order, PinBarrel.solve(b.pins))
        val wrong = b.pins.indexOf(b.order[1])
        // Pressing the second pin before the first strikes; after the first pin, the same press
        // moves the barrel on.
        assertEquals(Out.STRIKE, b.press(wrong))
        assertEquals(Out.MOVED, b.press(b.pins.indexOf(b.order[0])))
        assertEquals(Out.MOVED, b.press(wrong))
    }

    @Test fun mazeEdgesBumpAndWallsStrike() {
        val m = BearingMaze(0, 0, 35)
        // The ball starts in cell 0, so rolling north hits the edge, which only bumps: no strike,
        // and the ball stays put.
        assertEquals(Out.NONE, m.roll(Dir.N)); assertEquals(Dir.N, m.bumped); assertEquals(0, m.ball)
        val tray = Trays.all[0]
        // When both east and south are open from cell 0, the wall check is skipped.
        val d = listOf(Dir.E, Dir.S).firstOrNull { !tray.open(0, it) }
        if (d != null) { assertEquals(Out.STRIKE, m.roll(d)); assertEquals(Why.WALL, m.lastWhy); assertEquals(0, m.ball) }
        // Every tray is one connected maze with its edges walled.
        for (tr in Trays.all) {
            // A distance of 0 or more in every cell means every cell can be reached from cell 0.
            assertTrue(tr.dist(0).all { it >= 0 })
            // For each c in 0..5, checks the north side of top-row cell c and the west side of
            // left-column cell c * 6.
            for (c in 0 until 6) { assertTrue(!tr.open(c, Dir.N) && !tr.open(c * 6, Dir.W)) }
        }
    }

    @Test fun knockDayWrapsAndWheelsWrap() {
        val k = KnockCalendar("..-", 5, 31)
        // Turning forward and then back lands on 1 and then 31, so days wrap between 31 and 1 both
        // ways; setting on 31 then strikes with WRONG_DAY.
        k.turn(1); assertEquals(1, k.day)
        k.turn(-1); assertEquals(31, k.day)
        assertEquals(Out.STRIKE, k.set()); assertEquals(Why.WRONG_DAY, k.lastWhy)
        val w = LetterWheels(List(5) { "ABCDEF".toList() }, "FAAAA", List(5) { 0 })
        // Each wheel shows A at index 0, and rolling wheel 0 back by one wraps it to F, which
        // matches FAAAA.
        w.roll(0, -1)
        assertEquals(Out.HUSHED, w.pull())
    }

    @Test fun mainspringStrikesWhenFullAndDrainsWhileHeld() {
        val c = Ledger.all.first { it.spec.mainspring && !it.spec.cuckoo }
        val s = Session(c.spec.copy(timed = false), c.seed)
        val spring = s.mechs.filterIsInstance<Mainspring>().single()
        // 300 ticks of 100 ms run for 30 s; a one-second hold must then drop tension below 0.35,
        // and 40 s more unheld must give one SPRING strike.
        repeat(300) { s.tick(100) }
        s.hold(spring, true); s.tick(1000)
        assertTrue(spring.tension < 0.35f)
        s.hold(spring, false)
        repeat(400) { s.tick(100) }
        assertEquals(1, s.strikes); assertEquals(Why.SPRING, spring.lastWhy)
    }
}
