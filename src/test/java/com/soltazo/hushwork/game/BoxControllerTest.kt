package com.soltazo.hushwork.game

import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.core.Phase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoxControllerTest {
    // The qa hook waits for the deal before it forces the outcome, as the play screen does.
    private fun bust(c: BoxController) = c.apply { while (!started) step(16); qa(false) }

    @Test fun qaLoseBustsEveryCommissionButTheLessonByItsThirdAlarm() {
        for (job in Ledger.all) {
            val c = bust(BoxController(job.spec, job.seed, null, job.lesson, false, false))
            assertEquals(job.name, 3, c.session.strikes)
            assertEquals(job.name, if (job.lesson) Phase.RUNNING else Phase.LOST, c.session.phase)
            // The reason on the result is the lock's alarm, not the clock.
            if (!job.lesson) assertFalse(job.name, c.session.cause!!.midnight)
        }
        // Workshop boxes whose wire panel runs out of wrong wires, or whose maze ball stands clear
        // of walls, pass the strike on to the next lock.
        for (seed in 1L..100L) {
            val c = bust(BoxController(Ledger.workshop(4, 300, false, false, false, seed), seed, null, false, false, false))
            assertEquals("workshop $seed", Phase.LOST, c.session.phase)
        }
    }
}
