package com.soltazo.hushwork

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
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
    private fun tap(text: String) { await(text); rule.onAllNodes(hasText(text, substring = true, ignoreCase = true))[0].performClick(); rule.mainClock.advanceTimeBy(600) }
    private fun texts() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    private fun start() { rule.mainClock.autoAdvance = false; tap("TAP TO START") }

    @Test fun firstRunOpensBriefThenWinsIt() {
        start()
        await("Crack it")
        println("BRIEF " + texts())
        QaHook.set("win")
        tap("Crack it")
        rule.waitUntil(30_000) { rule.mainClock.advanceTimeBy(200); seen("Next job") }
        println("WON " + texts())
    }
}
