/*
 * Plays the first two ledger jobs with real gestures through PlayDriver, which rolls each job's
 * Session from its seed so the test knows the answers. The first job is won: the test pauses,
 * reads the dossier to change the guide's hint, snips the answer wire and winds the key, and
 * checks that "c1" is saved. The second is lost with three alarms by handling the dial the wrong
 * way. The test then checks the tally of one loss and one win, that no "c2" record exists, and
 * that retrying brings the safe back.
 */
package com.soltazo.hushwork

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.soltazo.hushwork.core.Almanac
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.core.Threads
import com.soltazo.hushwork.core.WindingKey
import com.soltazo.hushwork.core.Why
import com.soltazo.hushwork.ui.screens.whyText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GestureTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun dryRunWonWithItsGuideAndPawnshopLostByGesturesAreRecorded() = with(PlayDriver(rule)) {
        // The empty compose rule does not launch the activity itself, so the startup provider is
        // created before ActivityScenario launches it.
        createStartupProvider()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.mainClock.autoAdvance = false
            tap("TAP TO START")
            tap("Crack it")
            step(2500)
            play(Ledger.all[0])
            // These casts assume the first job's first two mechanisms are Threads and then
            // WindingKey; any other order fails here with a ClassCastException.
            val threads = box.mechs[0] as Threads; val key = box.mechs[1] as WindingKey
            tapDesc("Pause")
            await("Everyone freeze")
            tap("Back to work")
            // The guide points at the folder until the dossier has been read, then names the wire.
            val wires = lean(0)
            await("Count the ${threads.threads.size} wires")
            tapDesc("Open the dossier")
            await(Almanac.pages[0].subtitle)
            tapDesc("Close the dossier")
            await("Swipe across wire ${threads.answer + 1} from the top")
            snip(wires, threads, threads.answer)
            step(1500)
            // Winds the key to its target, or only taps it when it must not turn.
            wind(lean(1), if (key.wind) key.target else 0)
            await("Not a single alarm.")
            saved { it.records.containsKey("c1") }

            tap("Next job")
            tap("Crack it")
            step(2500)
            play(Ledger.all[1])
            val dial = box.mechs.filterIsInstance<WindingKey>().single()
            // play reset the face to FRONT, so the number of swipes equals the dial's side
            // ordinal, one quarter turn per swipe.
            repeat(dial.side.ordinal) { swipeTurn() }
            // A dial that wants winding strikes when let go unturned, one that must stay put when turned.
            repeat(3) { wind(lean(dial.slot), if (dial.wind) 0 else 1); step(1500) }
            await("Third alarm: you " + whyText(if (dial.wind) Why.KEY_NOT_WOUND else Why.KEY_TURNED))
            await("Run it again")
            saved { it.tally.midnights == 1L }
            assertFalse(save().records.containsKey("c2"))
            assertEquals(1L, save().tally.hushed)
            tap("Run it again")
            awaitDesc("Turn the safe right")
        }
    }
}
