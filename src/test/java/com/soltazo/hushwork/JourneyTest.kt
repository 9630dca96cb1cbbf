package com.soltazo.hushwork

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.soltazo.hushwork.core.Ledger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JourneyTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The title, the safe and the play loop animate every frame, so the clock steps by hand.
    private fun seen(text: String) = rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(100); seen(text) }
    private fun tap(text: String) {
        await(text)
        rule.onAllNodes(hasText(text, substring = true, ignoreCase = true), useUnmergedTree = true)[0].performClick()
        rule.mainClock.advanceTimeBy(600)
    }

    private fun tapDesc(desc: String) {
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(100); rule.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasContentDescription(desc))[0].performClick()
        rule.mainClock.advanceTimeBy(600)
    }

    private fun start() { rule.mainClock.autoAdvance = false; tap("TAP TO START") }

    private fun save() = (rule.activity.application as HushworkApp).graph.store.data.value!!
    // Saves are written off the main clock, so each check waits for the store.
    private fun saved(check: (com.soltazo.hushwork.data.SaveData) -> Boolean) = rule.waitUntil(10_000) { rule.mainClock.advanceTimeBy(100); check(save()) }
    private fun back() { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.mainClock.advanceTimeBy(600) }

    @Test fun firstRunOpensBriefWinsItAndRecordsIt() {
        start()
        QaHook.set("win")
        tap("Crack it")
        await("Not a single alarm.")
        saved { it.records.containsKey(Ledger.all[0].id) }
        assertEquals(1L, save().tally.hushed)
        tap("The board")
        await("THE BOARD")
        back()
        await("JOBS DONE  1 / ${Ledger.all.size}")
    }

    @Test fun workshopPlansABoxWhoseLossCountsOnlyInTheTally() {
        start()
        await("HOW TO PLAY"); back()
        tap("Plan a job")
        await("PLAN A JOB")
        tapDesc("More Locks")
        saved { it.workshop.count == 5 }
        tap("Camera")
        saved { it.workshop.spring }
        QaHook.set("lose")
        tap("Crack it")
        await("Run it again")
        saved { it.tally.midnights == 1L }
        assertTrue(save().records.isEmpty())
    }
}
