/*
 * Seeds records for every job before Curator's Office, so that job comes next. It then plays it by
 * answering the phone and solving each finite mechanism on its side, and checks the saved record
 * and one win. Next it reopens Corner Bank from the board, holds its Mainspring jammer before the
 * camera wakes, solves the rest, and checks that the win tally reaches two.
 */
package com.soltazo.hushwork

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.soltazo.hushwork.core.Ledger
import com.soltazo.hushwork.core.Mainspring
import com.soltazo.hushwork.data.Record
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockKindsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun curatorsOfficeCrackedLockByLockWithThePhoneAnsweredThenCornerBankWithTheCameraJammed() = with(PlayDriver(rule)) {
        // indexOfFirst gives -1 if no job has that name, and take(-1) then throws.
        val job = Ledger.all.indexOfFirst { it.name == "Curator's Office" }
        createStartupProvider()
        ActivityScenario.launch(MainActivity::class.java).use {
            val store = ApplicationProvider.getApplicationContext<HushworkApp>().graph.store
            // The seed is written after launch but before leaving the title, so home already
            // offers this job as the next one.
            runBlocking { store.update { s -> s.copy(records = Ledger.all.take(job).associate { it.id to Record(1000, 0) }) } }
            rule.mainClock.autoAdvance = false
            tap("TAP TO START")
            tap("Next job")
            tap("Crack it")
            step(2500)
            play(Ledger.all[job])
            await("THE PHONE IS RINGING")
            answerPhone()
            // Each mechanism is turned to and leaned on in turn, so the face PlayDriver tracks
            // stays in step with the safe.
            for (m in box.finite) { turnTo(m.side); solve(lean(m.slot), m) }
            await("Not a single alarm.")
            saved { it.records.containsKey(Ledger.all[job].id) }
            assertEquals(1L, save().tally.hushed)

            // The result leads back to the board, where a done job opens again.
            tap("The board")
            await("Corner Bank")
            // Its row sits below the fold, so it is pressed through its click action.
            rule.onAllNodes(hasText("CORNER BANK", substring = true))[0].performSemanticsAction(SemanticsActions.OnClick)
            tap("Crack it")
            step(2500)
            play(Ledger.all.first { it.name == "Corner Bank" })
            val jammer = box.mechs.filterIsInstance<Mainspring>().single()
            // Left alone the camera wakes at 42 s; held at 35 s it runs down again.
            step(32_000)
            turnTo(jammer.side); hold(lean(jammer.slot), 3000)
            for (m in box.finite) { turnTo(m.side); solve(lean(m.slot), m) }
            step(20_000)
            await("Not a single alarm.")
            assertEquals(2L, save().tally.hushed)
        }
    }
}
